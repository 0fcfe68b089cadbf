/*
 * Shows the live camera picture on a SurfaceView and feeds preview frames to a BarcodeProcessor.
 * The view registers itself for its own surface callbacks, and surfaceCreated binds the caller's
 * camera and starts the preview only once the surface exists.
 */
package com.example.registration;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands every preview frame to the barcode processor.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private final Camera camera;
    private final BarcodeProcessor barcodeProcessor;

    public CameraPreview(Context context, Camera camera, BarcodeProcessor barcodeProcessor) {
        super(context);
        this.camera = camera;
        this.barcodeProcessor = barcodeProcessor;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display has to be attached before startPreview. If attaching throws, the
            // callback and the preview are both skipped and the error is only logged, so no frames
            // reach the processor.
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(barcodeProcessor);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps its size
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // serial releases the camera
    }
}
