/*
 * Reads camera preview frames and passes them to a barcode detector without stalling the preview
 * thread. onPreviewFrame accepts one frame at a time, captures the preview size and hands the raw
 * bytes to a single background thread. That thread converts the NV21 data to a bitmap, runs
 * detection and reports through BarcodeResultListener. The isProcessing flag is shared between the
 * camera thread and the worker, and release() shuts everything down so later frames are ignored.
 */
package com.example.registration;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to handle barcode processing from camera preview
 */
public class BarcodeProcessor implements Camera.PreviewCallback {
    private static final String TAG = "BarcodeProcessor";
    
    private BarcodeDetector barcodeDetector;
    private BarcodeResultListener resultListener;
    private ExecutorService executor;
    /**
     * Set on the camera thread when a frame is handed off and cleared in the worker's finally
     * block, so frames that arrive meanwhile are dropped instead of queued; volatile makes the
     * worker's reset visible to the camera thread.
     */
    private volatile boolean isProcessing = false;
    
    /**
     * Interface for barcode detection result callback
     */
    public interface BarcodeResultListener {
        /**
         * Called on the executor thread, not the camera or UI thread, with the first barcode found
         * in the frame.
         */
        void onBarcodeDetected(Barcode barcode);
        /**
         * Called when the frame cannot be turned into a bitmap or processing throws; a frame that
         * decodes but holds no barcode calls neither method.
         */
        void onBarcodeDetectionFailed();
    }
    
    /**
     * Constructor
     * @param barcodeDetector the barcode detector
     * @param resultListener callback for barcode detection result
     */
    public BarcodeProcessor(BarcodeDetector barcodeDetector, BarcodeResultListener resultListener) {
        this.barcodeDetector = barcodeDetector;
        this.resultListener = resultListener;
        // One worker thread means at most one detection runs at a time, which matches the
        // isProcessing gate.
        this.executor = Executors.newSingleThreadExecutor();
    }
    
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Avoid processing multiple frames at once
        if (isProcessing || barcodeDetector == null || !barcodeDetector.isOperational()) {
            // This also returns once release() has cleared the detector, so frames arriving after
            // release never reach the shut-down executor.
            return;
        }
        
        isProcessing = true;
        
        // Width and height are captured before the handoff, so the worker needs only the byte
        // array and these two ints.
        final Camera.Parameters parameters = camera.getParameters();
        final int width = parameters.getPreviewSize().width;
        final int height = parameters.getPreviewSize().height;
        
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Convert YUV format to Bitmap
                    YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The rectangle covers the whole preview, so 640x480 gives Rect(0, 0, 640,
                    // 480); quality 100 keeps the JPEG as close to the frame as the encoder
                    // allows.
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
                    byte[] imageBytes = out.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    
                    if (bitmap != null) {
                        // Create Google Vision Frame
                        Frame frame = new Frame.Builder()
                                .setBitmap(bitmap)
                                .build();
                        
                        // Detect barcodes
                        SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
                        
                        if (barcodes.size() > 0) {
                            if (resultListener != null) {
                                // Only the first entry of the SparseArray is reported, even when
                                // several barcodes are found.
                                resultListener.onBarcodeDetected(barcodes.valueAt(0));
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed to convert YUV to Bitmap");
                        if (resultListener != null) {
                            resultListener.onBarcodeDetectionFailed();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error processing barcode: " + e.getMessage());
                    if (resultListener != null) {
                        resultListener.onBarcodeDetectionFailed();
                    }
                } finally {
                    // Runs on every path, including exceptions, so that the next preview frame can
                    // be accepted.
                    isProcessing = false;
                }
            }
        });
    }
    
    /**
     * Release resources
     */
    public void release() {
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
        // shutdown() lets a detection that is already queued or running finish, but it accepts no
        // new tasks.
        executor.shutdown();
        executor = null;
        resultListener = null;
    }
}
