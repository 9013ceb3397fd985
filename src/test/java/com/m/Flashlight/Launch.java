package com.m.Flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, the Android host here: `mvn -q test -Dtest=Launch`.
 * It does the host's part (a device with a camera flash, FLASHLIGHT granted at install, the
 * sound's media known), launches MainActivity from the package's launcher intent and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The host's part: what a device with a camera flash gives the app. */
    static void prepareDevice(boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        shadowOf(app).grantPermissions(Manifest.permission.FLASHLIGHT);
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String describe(MainActivity activity) {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        ImageButton bulb = activity.findViewById(R.id.btnSwitch);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView percent = activity.findViewById(R.id.percent);
        ImageButton soundButton = activity.findViewById(R.id.imageButton);
        int bulbRes = shadowOf(((BitmapDrawable) bulb.getDrawable()).getBitmap()).getCreatedFromResId();
        int soundRes = shadowOf(soundButton.getBackground()).getCreatedFromResId();
        return "torch: " + (camera == null ? "no camera" : camera.getParameters().getFlashMode())
                + "\nbulb: " + activity.getResources().getResourceEntryName(bulbRes)
                + "\nseek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at " + seekBar.getProgress()
                + "\npercent: " + percent.getText()
                + "\nsound icon: " + activity.getResources().getResourceEntryName(soundRes);
    }

    @Test
    public void start() {
        prepareDevice(true);
        System.out.println(describe(launch()));
    }
}
