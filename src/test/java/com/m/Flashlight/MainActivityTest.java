/*
 * Drives MainActivity through Robolectric and checks the torch, the strobe, the click sound, the
 * permission flow and the shutdown path. A custom Camera shadow records each flash mode the app
 * sets, and a MediaPlayer create listener collects every player, so tests can count sounds and
 * match blink sequences. setUp clears both records and prepares a flash device before each test.
 * Strobe tests run on wall-clock time and poll with waitFor, because the blinking goes on outside
 * the main looper that Robolectric controls.
 */
package com.m.Flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FlashRecordingCamera.class)
public class MainActivityTest {

    /** The device's camera, which also records each flash mode that is set on it. */
    @Implements(Camera.class)
    public static class FlashRecordingCamera extends ShadowCamera {
        /**
         * Static, so every camera shadow shares one record, which is why setUp clears it. It is
         * synchronized because the strobe tests read it while flash modes may be added from
         * another thread.
         */
        static final List<String> modes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters params) {
            // The mode is recorded before delegating, so list order follows the order of
            // setParameters calls.
            modes.add(params.getFlashMode());
            super.setParameters(params);
        }
    }

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        FlashRecordingCamera.modes.clear();
        // Collects every MediaPlayer the app creates, so soundsPlayed can inspect players the
        // activity never exposes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A flash device is the default; the no-flash test prepares the device again with false
        // before it launches.
        Launch.prepareDevice(true);
    }

    private static String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    /**
     * Counts created players whose shadow state is STARTED; a test that clicks twice expects the
     * count to reach two.
     */
    private int soundsPlayed() {
        int played = 0;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                played++;
            }
        }
        return played;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms against a 3-second wall-clock deadline; once that passes, the assertion
        // fails with "timed out" instead of hanging the test.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void launchAsksForTheCameraAndTheGrantSwitchesTheTorchOnSilently() {
        MainActivity activity = Launch.controller().setup().get();
        // Before any answer the activity has asked for CAMERA with code 123 and has opened no
        // camera.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(Launch.camera(activity));

        Launch.allowCamera(activity);
        Camera camera = Launch.camera(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera));
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(R.drawable.lightbulbicon, Launch.bulb(activity));
        assertTrue(seekBar.isEnabled());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.percent)).getText().toString());
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, Launch.soundIcon(activity));
        assertEquals(0, soundsPlayed());
    }

    @Test
    public void launchAfterADenialExplainsAndAsksAgain() {
        // A rationale of true stands for an earlier denial, which must produce the explanation
        // toast and then a fresh request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Launch.controller().setup().get();

        assertEquals("The flashlight needs the camera", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void switchTurnsTheTorchOffAndOnWithASound() {
        MainActivity activity = Launch.launch();
        Camera camera = Launch.camera(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        ImageButton btnSwitch = activity.findViewById(R.id.btnSwitch);

        btnSwitch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertEquals(R.drawable.bulbicon, Launch.bulb(activity));
        assertFalse(seekBar.isEnabled());
        assertEquals(0, seekBar.getProgress());
        assertEquals(1, soundsPlayed());

        btnSwitch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera));
        assertEquals(R.drawable.lightbulbicon, Launch.bulb(activity));
        assertTrue(seekBar.isEnabled());
        assertEquals(2, soundsPlayed());
    }

    @Test
    public void strobeBlinksWhileAboveZeroAndBurnsSteadyBackAtZero() throws InterruptedException {
        MainActivity activity = Launch.launch();
        Camera camera = Launch.camera(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView percent = activity.findViewById(R.id.percent);

        // Progress 1900 shows as "95%" and should start the blinking.
        seekBar.setProgress(1900);
        assertEquals("95%", percent.getText().toString());
        // Only modes set after this point are checked, so the torch mode set at launch cannot
        // match the pattern.
        int start = FlashRecordingCamera.modes.size();
        waitFor(() -> {
            List<String> modes = FlashRecordingCamera.modes;
            // Iterating a synchronized list, including subList and join, must hold its lock, or a
            // concurrent add could throw.
            synchronized (modes) {
                // "off,torch,off" needs at least one full blink cycle, not a single switch.
                return String.join(",", modes.subList(start, modes.size())).contains("off,torch,off");
            }
        });
        assertTrue(activity.isLive());

        seekBar.setProgress(0);
        assertEquals("0%", percent.getText().toString());
        // Back at zero, isLive must turn false and the torch must stay on with the preview still
        // running.
        waitFor(() -> !activity.isLive());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void soundButtonSilencesAndRestoresTheClick() {
        MainActivity activity = Launch.launch();
        ImageButton soundButton = activity.findViewById(R.id.imageButton);
        ImageButton btnSwitch = activity.findViewById(R.id.btnSwitch);

        soundButton.performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode, Launch.soundIcon(activity));
        btnSwitch.performClick();
        assertEquals(0, soundsPlayed());

        soundButton.performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, Launch.soundIcon(activity));
        btnSwitch.performClick();
        assertEquals(1, soundsPlayed());
    }

    @Test
    public void noFlashShowsTheErrorAndOkClosesTheApp() {
        Launch.prepareDevice(false);
        MainActivity activity = Launch.launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Sorry, your device doesn't support flash light!", shadowOf(dialog).getMessage().toString());
        assertNull(Launch.camera(activity));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog's button handling run before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswerShowsAToastOnlyWhenDenied() {
        MainActivity activity = Launch.launch();
        String[] camera = {Manifest.permission.CAMERA};

        // A granted answer must show no toast at all.
        activity.onRequestPermissionsResult(123, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ShadowToast.shownToastCount());

        activity.onRequestPermissionsResult(123, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Empty arrays, as the system can send on a cancelled request, also count as a denial.
        activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStopsTheBlinkingReleasesTheCameraAndCloses() throws InterruptedException {
        MainActivity activity = Launch.launch();
        Camera camera = Launch.camera(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Any progress above zero starts the blinking; 1990 is used to reach isLive quickly.
        seekBar.setProgress(1990);
        waitFor(activity::isLive);

        activity.onBackPressed();
        waitFor(() -> !activity.isLive());
        // Leaving must stop the blinking, turn the flash off, release the camera and clear the
        // activity's reference.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(Launch.camera(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyWithoutBackAlsoStopsTheBlinkingAndReleasesTheCamera() throws InterruptedException {
        ActivityController<MainActivity> controller = Launch.controller().setup();
        MainActivity activity = controller.get();
        Launch.allowCamera(activity);
        Camera camera = Launch.camera(activity);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(1990);
        waitFor(activity::isLive);

        // Tearing down through the lifecycle alone, without back, must still stop the blinking and
        // release the camera.
        controller.pause().stop().destroy();
        waitFor(() -> !activity.isLive());
        assertTrue(shadowOf(camera).isReleased());
    }
}
