package com.imagepicker.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Image picker: takes an image from the gallery or the camera and hands its file path to the
 * listener, or tells it that nothing could be had.
 */
public class ImagePicker implements GalleryPicker.GalleryCallback, CameraHelper.CameraCallback {

    /**
     * onImagePicked(path) when an image is ready, onImagePickFailed() when permission was denied or
     * picking failed.
     */
    public interface Listener {
        void onImagePicked(String path);

        void onImagePickFailed();
    }

    private final GalleryPicker galleryPicker;
    private final CameraHelper cameraHelper = new CameraHelper();
    private Listener listener;

    public ImagePicker(Activity activity) {
        galleryPicker = new GalleryPicker(activity);
        galleryPicker.setCallback(this);
        cameraHelper.setCallback(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Picks from the gallery. */
    public void pickFromGallery(Activity activity) {
        galleryPicker.pickImage(activity);
    }

    /** Takes a picture with the camera. */
    public void takePicture(Activity activity) {
        cameraHelper.startCapture(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        galleryPicker.onActivityResult(requestCode, resultCode, data);
        cameraHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        galleryPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Saves the state of a capture under way. */
    public void saveState(Bundle outState) {
        cameraHelper.saveState(outState);
    }

    /** Restores the state saved by saveState. */
    public void restoreState(Bundle savedInstanceState) {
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
            listener.onImagePicked(path);
        } else {
            listener.onImagePickFailed();
        }
    }
}
