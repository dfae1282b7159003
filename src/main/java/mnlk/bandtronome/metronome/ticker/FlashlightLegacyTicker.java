/*
 * Flashes the back camera's LED on each tick through the older android.hardware.Camera API. The
 * constructor checks the camera permission, opens the first back-facing camera and picks torch, or
 * else on, as the flash mode. If any of these steps fails it releases the camera and throws
 * TickerException. Each tick's Runnable switches the flash on and posts a delayed message whose
 * handler switches it off. Tick 1 uses a ticker whose flash length is scaled by a configured
 * modifier. Every flash change locks on the FlashlightLegacyTicker class object, and destroy turns
 * the flash off before the camera is released.
 */
package mnlk.bandtronome.metronome.ticker;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.Config;

public class FlashlightLegacyTicker implements mnlk.bandtronome.metronome.ticker.MainTicker {

    private MainTicker mainTicker;
    private FirstTicker firstTicker;

    private Camera camera;
    private Camera.Parameters params;
    private String flashMode;

    FlashlightLegacyTicker() {
        // Without the permission it asks for it and throws, so no ticker is built on this call.
        if (!ContextSingletons.getInstance().checkPermissionForCamera()) {
            ContextSingletons.getInstance().requestPermissionForCamera();
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_permission_missing));
        }
        // Camera.open and getParameters throw RuntimeException on failure, and these become a
        // camera-error TickerException. Every failure after Camera.open releases the camera.
        try {
            int cameraId = findBackFacingCameraId();
            if (cameraId == -1) {
                throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_unsupported));
            } else {
                camera = Camera.open(cameraId);
                params = camera.getParameters();
            }
        } catch (TickerException e) {
            // The exception is rethrown as is so that the RuntimeException catch below does not
            // relabel an unsupported device as a camera error.
            throw e;
        } catch (RuntimeException e) {
            if (camera != null) {
                releaseCamera();
            }
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_error), e);
        }

        // A null flash mode means the camera exposes no flash setting.
        if (params.getFlashMode() == null) {
            releaseCamera();
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_unsupported));
        }
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        } else {
            releaseCamera();
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_unsupported));
        }
        // The tickers are built last because each ticker's field initializer hands the current
        // params and camera to its off handler.
        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
    }

    private int findBackFacingCameraId() {
        for(int i = 0 ; i < Camera.getNumberOfCameras() ; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void start() {

    }

    @Override
    public Runnable getMainTicker(int tickNo) {
        if (tickNo == 1) {
            return firstTicker;
        } else {
            return mainTicker;
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {
        // The tickers go first because their destroy cancels pending off messages and switches the
        // flash off through the camera, which must still be open.
        mainTicker.destroy();
        mainTicker = null;

        firstTicker.destroy();
        firstTicker = null;

        releaseCamera();
    }

    private void releaseCamera() {
        camera.release();
        camera = null;
    }

    public class MainTicker extends AbstractFlashlightTicker {
        @Override
        protected float getTimeModifier() {
            return 1f;
        }
    }

    public class FirstTicker extends AbstractFlashlightTicker {
        @Override
        protected float getTimeModifier() {
            return Config.ticker_flashlight_length_modifier_first;
        }
    }

    public abstract class AbstractFlashlightTicker implements Runnable {

        /**
         * destroy sets this under the class lock. Once it is true, run neither lights the LED nor
         * schedules another off message.
         */
        boolean shuttingDown = false;
        /**
         * Handler() with no Looper argument binds to the looper of the thread that builds the
         * ticker, so the delayed off message runs on that thread.
         */
        private Handler ledOffHandler = new LedOffHandler(params, camera);

        @Override
        public void run() {
            ledOn();
            ledOff();
        }

        void ledOn() {
            synchronized (FlashlightLegacyTicker.class) {
                if (!shuttingDown) {
                    if (camera != null) {
                        params.setFlashMode(flashMode);
                        camera.setParameters(params);
                    }
                }
            }
        }

        public void destroy() {
            synchronized (FlashlightLegacyTicker.class) {
                shuttingDown = true;
                ledOffHandler.removeMessages(0);
                // Pending off messages are dropped first. The handler then runs directly, so the
                // LED goes off now rather than after a delay.
                ledOffHandler.handleMessage(null);
            }
        }

        void ledOff() {
            synchronized (FlashlightLegacyTicker.class) {
                if (!shuttingDown) {
                    ledOffHandler.sendEmptyMessageDelayed(0, getFlashTime());
                }
            }
        }

        private long getFlashTime() {
            // This is one beat in ms for the time-signature base. At 120 bpm with base 4,
            // 60000/120 = 500, then times 4 over 4 = 500. Base 8 gives 250. bpm and base must be
            // nonzero.
            long quartMillis = (60_000 / Config.metronome_bpm) * 4 / Config.metronome_time_signature_base;
            // The flash lasts the configured share of a beat, capped at the whole beat and raised
            // to the configured minimum. FirstTicker then scales it by its modifier.
            float time = Math.max(Math.min((long) (quartMillis * Config.ticker_flashlight_length_amount), quartMillis), Config.ticker_flashlight_length_min);
            return (long) (time * getTimeModifier());
        }

        protected abstract float getTimeModifier();

        private class LedOffHandler extends Handler {

            Camera camera;
            Camera.Parameters params;

            LedOffHandler(Camera.Parameters params, Camera c) {
                this.params = params;
                camera = c;
            }

            @Override
            public void handleMessage(Message msg) {
                synchronized (FlashlightLegacyTicker.class) {
                    if (camera != null) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                    }
                }
            }
        }
    }
}
