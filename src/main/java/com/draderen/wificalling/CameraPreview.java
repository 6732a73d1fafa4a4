/*
 * Shows a live camera preview on a SurfaceView, using the camera held in the shared static field
 * cctvcamera.camera. The constructor stores the camera there and registers for surface callbacks.
 * Preview starts when the surface is created or changed, and stops, with the field cleared, when
 * the surface is destroyed.
 */
package com.draderen.wificalling;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

    public class CameraPreview  extends SurfaceView implements SurfaceHolder.Callback
    {
        private SurfaceHolder holder;


        public CameraPreview(Context context, Camera camera)
        {
            super(context);
            // The camera goes into a static field rather than onto this view, so every user of
            // cctvcamera.camera sees the same instance.
            cctvcamera.camera = camera;
            holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // deprecated setting

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            try {
                // The display is bound again on each format or size change; any exception is
                // ignored and the method returns normally.
                cctvcamera.camera.setPreviewDisplay(holder);
                cctvcamera.camera.startPreview();
            } catch (Exception e) {

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            try {
                cctvcamera.camera.setPreviewDisplay(holder);
                cctvcamera.camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            try {

                cctvcamera.camera.stopPreview();
            } catch (Exception e) {

            }

            // This runs even when stopPreview threw, because the catch above swallows the
            // exception.
            cctvcamera.camera = null;


        }



    }
