/*
 * Adds a full-size SurfaceView and sets up one MultiFormatReader in the constructor; the preview
 * starts only once both the camera (startCamera) and the surface (surfaceCreated) are ready,
 * whichever comes second. Frames are requested one at a time with a one-shot callback:
 * onPreviewFrame asks for another only when decoding finds nothing, so delivering a result ends
 * the chain. Calling startCamera again on the open camera just re-arms that callback.
 * surfaceDestroyed only stops the preview; the camera stays open until stopCamera releases it.
 */
package com.galberia.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview that reads barcodes: each preview frame is decoded with zxing until one holds a
 * code, which goes to the ResultHandler on the main thread. After a result no more frames are
 * decoded until startCamera is called again.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Receives the code read by the scanner.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView previewSurface;
    /**
     * One reader for every frame; decode resets it after each attempt so state from one frame does
     * not carry into the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;
    private Camera camera;
    /**
     * Stays -1 until startCamera finds a back camera; getDisplayOrientation needs it set first.
     */
    private int cameraId = -1;
    /**
     * Degrees from getDisplayOrientation; onPreviewFrame rotates frames only when this is 90 or
     * 270.
     */
    private int displayOrientation;
    private boolean surfaceReady;
    /**
     * True from a successful camera.startPreview until stopPreview; it stops startPreview from
     * attaching the surface twice.
     */
    private boolean previewing;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewSurface = new SurfaceView(context);
        previewSurface.getHolder().addCallback(this);
        addView(previewSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Only the listed formats are tried, and TRY_HARDER gives up speed per frame for more
        // reliable reads.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.ITF);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Opens the back camera and starts the preview, turned to the activity's screen rotation.
     *
     * @throws RuntimeException when there is no back camera or it cannot be opened (in use, or
     *                          no permission)
     */
    public void startCamera(Activity activity) {
        // On a repeat call the open camera is kept; only orientation and focus are set again and
        // the frame callback re-armed.
        if (camera == null) {
            cameraId = findBackCamera();
            if (cameraId < 0) {
                throw new RuntimeException("No back-facing camera");
            }
            camera = Camera.open(cameraId);
        }
        displayOrientation = getDisplayOrientation(activity);
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Without a surface yet, surfaceCreated starts the preview later.
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // The first back-facing id wins when there are several.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return -1;
    }

    private int getDisplayOrientation(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // Adding 360 keeps the result non-negative. Examples: sensor 90 in portrait (rotation 0)
        // gives 90, rotation 90 gives 0, rotation 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        // Already running: only the next frame is requested, which is how scanning resumes after a
        // result.
        if (previewing) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        try {
            camera.setPreviewDisplay(previewSurface.getHolder());
            camera.startPreview();
            previewing = true;
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPreview() {
        if (camera != null && previewing) {
            // Drops a pending frame request so no frame is decoded after the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; startCamera or surfaceCreated can restart the preview
        // later.
        surfaceReady = false;
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // A frame that arrives with no camera or no handler is dropped without asking for another,
        // so scanning stays stopped until startPreview re-arms it.
        if (data == null || camera == null || resultHandler == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // In portrait the frame comes in landscape: turn it so 1D codes are read across.
        if (displayOrientation == 90 || displayOrientation == 270) {
            data = rotateClockwise(data, width, height);
            int swap = width;
            width = height;
            height = swap;
        }
        // After the swap the sizes match the rotated array; a 640x480 frame is decoded as 480 wide
        // and 640 tall.
        final Result result = decode(data, width, height);
        if (result == null) {
            // Nothing found: look at the next frame.
            frameCamera.setOneShotPreviewCallback(this);
            return;
        }
        // No new frame is requested on success, so only this result is delivered; the handler is
        // captured now for the posted run.
        final ResultHandler handler = resultHandler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(result);
            }
        });
    }

    /**
     * Reads a code from a frame's luminance (the Y plane of an NV21 frame), or null.
     */
    private Result decode(byte[] data, int width, int height) {
        try {
            // Only the first width*height bytes (the Y plane) are read, over the whole frame
            // without cropping or mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } catch (RuntimeException e) {
            // A frame shorter than its announced size.
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Only the Y plane is rotated; the output has width*height bytes and the colour data is
     * dropped.
     */
    private static byte[] rotateClockwise(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) goes to row x, column height-1-y of an image height pixels wide.
                // With width 4 and height 2, pixel (0,0) lands at index 0*2 + 2 - 0 - 1 = 1, the
                // top-right corner.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }
}
