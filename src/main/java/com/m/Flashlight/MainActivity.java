/*
 * After a flash check and the CAMERA grant, the activity opens the camera once and lights the
 * flash by putting the shared Parameters in torch mode and starting the preview. A button toggles
 * the torch. The seek bar, usable only while the torch is on, holds a blink value in progress; any
 * value above zero starts one background thread that turns the flash off, sleeps 2000 - progress
 * ms and turns it on again. The UI thread and that thread share camera, params and progress
 * through synchronized helpers, and the live flag keeps a second thread from starting. Setting
 * progress to 0 ends the blinking.
 */
package com.m.Flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private ImageButton btnSwitch;
    private SeekBar seekBar;
    private TextView percentText;

    private boolean hasFlash;
    /**
     * Whether the user switched the torch on; the blinking thread toggles the hardware without
     * changing it, so the listener can relight the torch when blinking stops.
     */
    private boolean isFlashOn;
    private boolean live;

    /**
     * Read once when the camera opens and reused by every flash call, which only changes the flash
     * mode on it.
     */
    private Parameters params;
    private Camera camera;
    private MediaPlayer sound;
    ImageButton imageButton;
    /**
     * Used for both the CAMERA and FLASHLIGHT requests, so either result arrives in the same case
     * of onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * 1 plays the sound after each toggle, 0 keeps it quiet; setSoundImage flips it.
     */
    int soundFlag;



    Thread flashThread;

    public int getSoundFlag() {
        return soundFlag;
    }

    public void setSoundFlag(int soundFlag) {
        this.soundFlag = soundFlag;
    }

    /**
     * Written on the UI thread and read by the blinking thread; 0 means no blinking and makes the
     * Seek helpers do nothing.
     */
    int progress = 0;
    // Blinks the flash while the seek bar is above zero; a higher value gives a shorter pause.
    Runnable flashRunnable = new Runnable(){
        @Override
        public void run() {
            if(camera!=null && params!=null) {
                // True exactly when progress is above 0; e.g. progress 1500 gives a 500 ms dark
                // pause, and 1999 a 1 ms pause.
                while (2000 - progress < 2000) {
                    setLive(true);
                    turnOffFlashSeek();
                    try {
                        Thread.sleep(2000 - progress);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If progress dropped to 0 during the sleep, this call does nothing and the
                    // loop ends; relighting is left to the listener's progress-0 branch.
                    turnOnFlashSeek();
                }
            }
            // Cleared only after the loop ends, or at once without a camera, so the seek bar listener
            // will not start a second blinking thread while this one runs.
            setLive(false);
        }
    };

    @Override
    public void onBackPressed() {
        // Ends the blinking loop after its current sleep.
        progress = 0;
        flashThread = null;
        super.onBackPressed();
        // Synchronized, so it waits for any Seek call running on the blinking thread.
        releaseCamera();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Closed other than by Back, the blinking still ends and the camera is released.
        progress = 0;
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        btnSwitch = findViewById(R.id.btnSwitch);
        seekBar = findViewById(R.id.seekBar);

        btnSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            }
        });
        // Starts at 0 so the turnOnFlash call below lights the torch silently; setSoundImage then
        // flips it to 1, so later toggles play the sound.
        setSoundFlag(0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stays disabled until turnOnFlash enables it, so blinking can only start while the torch
        // is on.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        progress = 0;

        percentText = findViewById(R.id.percent);
        // The request is asynchronous, so on a first run getCamera below usually finds no grant
        // and returns; onRequestPermissionsResult then opens the camera.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermissions();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            @Override
            public void onProgressChanged(SeekBar seekbar, int pro, boolean fromUser) {
                progress = pro;

                // E.g. progress 500 gives 500/2000.0*100 = 25, shown as "25%".
                percentText.setText(Long.toString(Math.round((progress/2000.0)*100))+"%");

                try {
                    // A return to 0 stops the blinking thread, which may leave the flash dark, so
                    // the torch is relit if the user still has it on.
                    if(progress == 0) {
                        if(isFlashOn) {
                            turnOnFlash();
                        }
                    } else if(progress > 0){
                        if(!isLive()) {
                            // Set here, so a second progress event before the thread runs starts no other.
                            setLive(true);
                            flashThread = null;
                            flashThread = new Thread(flashRunnable);
                            flashThread.start();
                        }
                    }

                } catch(Exception e) {

                }

            }
        });

        // The system click is off so it does not mix with the sound from playsound.
        btnSwitch.setSoundEffectsEnabled(false);
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!hasFlash) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            progress = 0;

            AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                    .create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        } else {
            getCamera();
            // Changes nothing on the hardware if getCamera could not open the camera, but still
            // shows the lit bulb and enables the seek bar.
            turnOnFlash();
            imageButton = findViewById(R.id.imageButton);
            imageButton.setSoundEffectsEnabled(false);
            // Must follow turnOnFlash: the flag is still 0 there, so no sound plays; this call
            // sets it to 1 and shows the sound-on icon.
            setSoundImage();
            // Cleared before any seek event, so the first nonzero value starts a thread.
            setLive(false);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSoundImage();
                }
            });
        }
    }

    public void setSoundImage()
    {
        // Flag 0 becomes 1 with the sound-on icon, and 1 becomes 0 with the silent icon, so the
        // icon always matches the new flag.
        if(getSoundFlag() == 0) {
            imageButton.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
            setSoundFlag(1);
        }
        else
        {
            imageButton.setBackgroundResource(android.R.drawable.ic_lock_silent_mode);
            setSoundFlag(0);
        }
        imageButton.invalidate();
    }

    /**
     * Retries opening up to 5 times, 1 s apart, because Camera.open throws while another client
     * holds the camera. Without the CAMERA permission it tries nothing; the grant opens it. If the
     * camera is not opened, camera and params stay null and every flash call becomes a no-op.
     */
    private void getCamera() {
        // Shows the unlit bulb before trying to open, even when no permission is held.
        btnSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bulbicon));
        btnSwitch.invalidate();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for(int i = 0; i < 5; ++i) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
                break;

            } catch (RuntimeException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private synchronized void turnOnFlash() {
        // The Seek helpers do nothing while progress is 0, so it is forced to 1 for the call and
        // reset afterwards. Synchronized, so the blinking thread's Seek calls wait and see 0.
        progress = 1;
        turnOnFlashSeek();
        isFlashOn = true;
        seekBar.setEnabled(true);
        btnSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lightbulbicon));
        btnSwitch.invalidate();
        progress = 0;
        if(getSoundFlag() == 1) {
            playsound();
        }
    }

    private synchronized void turnOffFlash() {
        progress = 1;
        turnOffFlashSeek();
        // isFlashOn is cleared before setProgress(0), so the listener's progress-0 branch does not
        // relight the torch; that listener also sets progress to 0, ending any blinking loop.
        isFlashOn = false;
        btnSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bulbicon));
        btnSwitch.invalidate();
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        progress = 0;
        if(getSoundFlag() == 1) {
            playsound();
        }
    }

    /**
     * Releases the camera and nulls camera and params, so any later Seek call skips the hardware.
     * Synchronized with the Seek helpers, so the blinking thread never uses a released camera.
     */
    private synchronized void releaseCamera() {
        if (camera!=null && params!=null) {
            params.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            if (camera != null) {
                try {
                    camera.release();
                } catch (RuntimeException re) {
                }
            }
            camera = null;
            params = null;
            sound = null;
        }

    }

    /**
     * Shared by turnOnFlash and the blinking thread; the progress check lets a stop, progress set
     * to 0, win over a pending blink step.
     */
    private synchronized void turnOnFlashSeek() {
        if (camera!=null && params!=null && progress != 0) {
            params.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
        }
    }

    private synchronized void turnOffFlashSeek() {
        if (camera!=null && params!=null && progress != 0) {
            params.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
        }
    }

    /**
     * Each call makes a new player that releases itself on completion; the field is cleared so no
     * later code reaches a player that may already be released.
     */
    public void playsound() {
        sound = MediaPlayer.create(this, R.raw.sound);
        sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        sound.start();
        sound = null;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Each request carries one permission, so only the first result is checked; an
                // empty array counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                } else if (hasFlash && camera == null) {
                    // The camera could not be opened before the grant: open it and switch the torch
                    // on silently, as onCreate does.
                    int savedSoundFlag = getSoundFlag();
                    setSoundFlag(0);
                    getCamera();
                    turnOnFlash();
                    // Puts back the user's sound choice after the silent turnOnFlash.
                    setSoundFlag(savedSoundFlag);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void askForPermissions() {
        // After a denial a rationale is due: it is shown, and the camera is asked for again.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "The flashlight needs the camera", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.FLASHLIGHT)
                != PackageManager.PERMISSION_GRANTED) {
            // The FLASHLIGHT request is sent only when no rationale is due for it, with the same
            // request code as the camera request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.FLASHLIGHT)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.FLASHLIGHT},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }
}
