/*
 * Stand-in for BGAQRCode's CameraPreview (cn.bingoogolapple.qrcode.core): the SurfaceView that shows
 * a Camera's preview, started once the surface exists.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private boolean mPreviewing;
    private boolean mSurfaceCreated;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            requestLayout();
        }
    }

    public void showCameraPreview() {
        if (mCamera == null || !mSurfaceCreated) {
            return;
        }
        try {
            mPreviewing = true;
            mCamera.setPreviewDisplay(getHolder());
            // The display orientation is fixed at 90 degrees in this stub, whereas the library's
            // preview works it out from the screen rotation and the camera info.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (Exception e) {
            mPreviewing = false;
            e.printStackTrace();
        }
    }

    public void stopCameraPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mPreviewing = false;
            mCamera.cancelAutoFocus();
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPreviewing() {
        return mCamera != null && mPreviewing && mSurfaceCreated;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        stopCameraPreview();
        showCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        stopCameraPreview();
    }
}
