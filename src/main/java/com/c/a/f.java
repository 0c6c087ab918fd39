package com.c.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.imagepicker.util.CameraHelper;
import com.imagepicker.util.GalleryPicker;

/**
 * Image picker: takes an image from the gallery or the camera and hands its file path to the
 * listener, or tells it that nothing could be had.
 */
public class f implements GalleryPicker.GalleryCallback, CameraHelper.CameraCallback {

    /**
     * a(path) when an image is ready, b() when permission was denied or picking failed.
     */
    public interface a_2 {
        void a(String path);

        void b();
    }

    private final GalleryPicker galleryPicker;
    private final CameraHelper cameraHelper = new CameraHelper();
    private a_2 listener;

    public f(Activity activity) {
        galleryPicker = new GalleryPicker(activity);
        galleryPicker.setCallback(this);
        cameraHelper.setCallback(this);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Picks from the gallery. */
    public void a(Activity activity) {
        galleryPicker.pickImage(activity);
    }

    /** Takes a picture with the camera. */
    public void b(Activity activity) {
        cameraHelper.startCapture(activity);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        galleryPicker.onActivityResult(requestCode, resultCode, data);
        cameraHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void a(int requestCode, String[] permissions, int[] grantResults) {
        galleryPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Saves the state of a capture under way. */
    public void a(Bundle outState) {
        cameraHelper.saveState(outState);
    }

    /** Restores the state saved by a(Bundle). */
    public void b(Bundle savedInstanceState) {
        cameraHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onImageSelected(String path) {
        deliver(path);
    }

    @Override
    public void onPermissionDenied() {
        deliver(null);
    }

    @Override
    public void onImageCaptured(String imagePath) {
        deliver(imagePath);
    }

    @Override
    public void onCaptureFailed() {
        deliver(null);
    }

    private void deliver(String path) {
        if (listener == null) {
            return;
        }
        if (path != null) {
            listener.a(path);
        } else {
            listener.b();
        }
    }
}
