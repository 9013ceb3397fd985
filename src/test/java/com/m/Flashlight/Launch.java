/*
 * Stages a Robolectric device, builds MainActivity from the package's launcher intent and reads
 * back what the screen shows, for use here and by the other tests. Call prepareDevice before
 * controller or launch, because the flash feature, the FLASHLIGHT grant and the sound's media info
 * must already exist when the activity is set up. The reading helpers, camera, bulb and soundIcon,
 * each return one piece of state, and describe joins them into the text report that start prints.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, the Android host here: `mvn -q test -Dtest=Launch`.
 * It does the host's part (a device with a camera flash, FLASHLIGHT granted at install, the
 * sound's media known), launches MainActivity from the package's launcher intent, allows the
 * camera in the permission dialog as the user does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The host's part: what a device with a camera flash gives the app. */
    static void prepareDevice(boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        shadowOf(app).grantPermissions(Manifest.permission.FLASHLIGHT);
        // The URI names R.raw.sound as an android.resource reference, so the DataSource built from
        // it is the key under which ShadowMediaPlayer finds the info registered next.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound);
        // Without registered info ShadowMediaPlayer cannot prepare this source; the info gives a
        // 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static ActivityController<MainActivity> controller() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the activity is tied to the manifest's launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Launches the app and, as its user, allows the camera in the permission dialog. */
    static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the camera permission
        // request has already been made when this returns.
        MainActivity activity = controller().setup().get();
        allowCamera(activity);
        return activity;
    }

    static void allowCamera(MainActivity activity) {
        // The grant comes before the result callback so that a permission check made while
        // handling the result agrees with the granted answer; 123 is the request code the
        // activity's request is asserted to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    static Camera camera(MainActivity activity) {
        // Reads the activity's private field directly; it holds null until the camera grant
        // arrives.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** The drawable that the torch switch shows. */
    static int bulb(MainActivity activity) {
        ImageButton button = activity.findViewById(R.id.btnSwitch);
        // getCreatedFromResId gives the drawable resource the bitmap was decoded from, so callers
        // can compare it with R.drawable ids; the cast expects a BitmapDrawable image.
        return shadowOf(((BitmapDrawable) button.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The system icon that the sound button shows. */
    static int soundIcon(MainActivity activity) {
        ImageButton button = activity.findViewById(R.id.imageButton);
        // This reads the button's background rather than its image, which is where the sound icon
        // is checked.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    static String describe(MainActivity activity) {
        Camera camera = camera(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView percent = activity.findViewById(R.id.percent);
        // A null camera is reported as "no camera" instead of reading its flash mode.
        return "torch: " + (camera == null ? "no camera" : camera.getParameters().getFlashMode())
                + "\nbulb: " + activity.getResources().getResourceEntryName(bulb(activity))
                + "\nseek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at " + seekBar.getProgress()
                + "\npercent: " + percent.getText()
                + "\nsound icon: " + activity.getResources().getResourceEntryName(soundIcon(activity));
    }

    @Test
    public void start() {
        prepareDevice(true);
        System.out.println(describe(launch()));
    }
}
