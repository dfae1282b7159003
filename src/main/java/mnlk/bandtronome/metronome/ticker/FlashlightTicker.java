/*
 * Flashes the back camera's torch on each tick through the camera2 API. The constructor checks the
 * permission, finds a back-facing camera with a flash and starts an asynchronous open whose
 * callbacks run on the main looper. onOpened builds a still-capture request with the flash off
 * over one small SurfaceTexture output and creates a session. onConfigured stores the session and
 * then publishes the device in cameraDevice. Until that reference is set, getMainTicker hands out
 * no-op Runnables. Each tick makes a torch request repeat and posts a delayed message that swaps
 * in a flash-off request. destroy switches the flash off, frees the surfaces and closes the
 * camera.
 */
package mnlk.bandtronome.metronome.ticker;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.Config;

public class FlashlightTicker implements mnlk.bandtronome.metronome.ticker.MainTicker {

    private MainTicker mainTicker;
    private FirstTicker firstTicker;

    /**
     * This is non-null only from onConfigured until a disconnect, an error or destroy. Both
     * getMainTicker and the off handler test it before they use the session.
     */
    private AtomicReference<CameraDevice> cameraDevice = new AtomicReference<>();
    /**
     * Set as soon as the camera opens, so destroy can close it before its session is configured.
     */
    private CameraDevice openedCamera;
    private Handler mainHandler = new Handler(ContextSingletons.getInstance().activity().getMainLooper());
    private CameraManager cameraManager;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private CameraCaptureSession session;
    private CaptureRequest.Builder builder;

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Destroyed before the camera opened: nothing will use or close it.
            if (mainTicker == null) {
                camera.close();
                return;
            }
            openedCamera = camera;
            try {
                // With AE mode ON, the LED stays under FLASH_MODE control. The request starts with
                // the flash off, and ledOn and the off handler later change only FLASH_MODE on
                // this shared builder.
                builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                List<Surface> outputSurfaces = new ArrayList<>();
                // A capture session needs at least one output surface. This texture receives
                // frames that nothing reads, sized as small as the camera allows.
                surfaceTexture = new SurfaceTexture(1);
                Size size = getSmallestSize(camera.getId());
                surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                surface = new Surface(surfaceTexture);
                outputSurfaces.add(surface);
                builder.addTarget(surface);
                // A null handler delivers the session callbacks on the calling thread's looper,
                // which here is the main one.
                camera.createCaptureSession(outputSurfaces, sessionStateCallback, null);
            } catch (Exception e) {
                // This runs in a camera callback, where a throw would reach no caller. As on an
                // error, the camera is closed and the ticks stay no-ops.
                camera.close();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Clearing the reference turns later ticks into no-ops and stops the off handler from
            // using the session.
            cameraDevice.set(null);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice.set(null);
        }
    };

    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The session is stored before the device is published, because a non-null device is
            // what lets getMainTicker hand out tickers that use the session.
            FlashlightTicker.this.session = session;
            cameraDevice.set(session.getDevice());
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {}
    };

    FlashlightTicker() {
        if (!ContextSingletons.getInstance().checkPermissionForCamera()) {
            ContextSingletons.getInstance().requestPermissionForCamera();
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_permission_missing));
        }

        // Failures from openCamera, such as CameraAccessException or SecurityException, become a
        // camera-error TickerException. TickerExceptions thrown in this block pass through
        // unwrapped.
        try {
            cameraManager = (CameraManager) ContextSingletons.getInstance().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_unsupported));
            }
            String cameraId = findSupportedCameraId(cameraManager);
            if (cameraId == null) {
                throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_unsupported));
            } else {
                cameraManager.openCamera(cameraId, stateCallback, mainHandler);
            }
        } catch (TickerException e) {
            throw e;
        } catch (Exception e) {
            throw new TickerException(ContextSingletons.getInstance().getString(R.string.misc_camera_error), e);
        }
        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
    }

    private String findSupportedCameraId(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            // Both values are unboxed. A camera that reports either one as null throws
            // NullPointerException here, and the constructor turns that into a camera-error
            // TickerException.
            int lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
            boolean flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // The first camera in list order that faces back and has a flash is returned. The
            // result is null when no camera qualifies.
            if (lensDirection == CameraCharacteristics.LENS_FACING_BACK && flashSupported) {
                return id;
            }
        }
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public Runnable getMainTicker(int tickNo) {
        // Before the session is configured, or after the device is lost, each call returns a fresh
        // Runnable that does nothing.
        if (cameraDevice.get() == null) {
            return () -> {};
        }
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
        // The tickers go first so their final flash-off request goes out while the device
        // reference is still set.
        mainTicker.destroy();
        mainTicker = null;

        firstTicker.destroy();
        firstTicker = null;

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (session != null) {
            session = null;
        }
        // If destroy runs before the camera opens, openedCamera is still null. onOpened then
        // closes the camera later, when it sees mainTicker is null.
        if (openedCamera != null) {
            openedCamera.close();
            cameraDevice.set(null);
        }
    }

    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        // An empty result throws IllegalStateException, which onOpened catches before closing the
        // camera.
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            // A size replaces the current choice only if it is no larger in both dimensions. From
            // 1920x1080, 640x480 and 320x240 the result is 320x240, while 1280x400 after 640x480
            // is skipped.
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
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

        boolean shuttingDown = false;
        /**
         * Shares the outer AtomicReference, so the handler sees the device once its session is
         * configured.
         */
        private Handler ledOffHandler = new LedOffHandler(cameraDevice);

        @Override
        public void run() {
            ledOn();
            ledOff();
        }

        void ledOn() {
            synchronized (FlashlightTicker.class) {
                if (!shuttingDown) {
                    if (cameraManager != null) {
                        try {
                            // The session is already set here, because tickers are handed out only
                            // once cameraDevice is set, and onConfigured sets it after storing the
                            // session.
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            session.setRepeatingRequest(builder.build(), null, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public void destroy() {
            synchronized (FlashlightTicker.class) {
                shuttingDown = true;
                ledOffHandler.removeMessages(0);
                // Pending off messages are dropped first. The handler then runs directly, so the
                // torch is turned off at once.
                ledOffHandler.handleMessage(null);
            }
        }

        void ledOff() {
            if (!shuttingDown) {
                ledOffHandler.sendEmptyMessageDelayed(0, getFlashTime());
            }
        }

        private long getFlashTime() {
            // One beat in ms for the time-signature base: 120 bpm with base 4 gives 60000/120*4/4
            // = 500, and base 8 gives 250.
            long quartMillis = (60_000 / Config.metronome_bpm) * 4 / Config.metronome_time_signature_base;
            // The flash lasts the configured share of that beat, capped at the full beat and
            // raised to the configured minimum, then scaled by getTimeModifier.
            float time = Math.max(Math.min((long) (quartMillis * Config.ticker_flashlight_length_amount), quartMillis), Config.ticker_flashlight_length_min);
            return (long) (time * getTimeModifier());
        }

        protected abstract float getTimeModifier();

        private class LedOffHandler extends Handler {

            AtomicReference<CameraDevice> cameraDevice;

            LedOffHandler(AtomicReference<CameraDevice> cameraDevice) {
                this.cameraDevice = cameraDevice;
            }

            @Override
            public void handleMessage(Message msg) {
                synchronized (FlashlightTicker.class) {
                    // Once disconnect, error or destroy has cleared the device, no request is
                    // sent.
                    if (cameraDevice.get() != null) {
                        try {
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            session.setRepeatingRequest(builder.build(), null, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
