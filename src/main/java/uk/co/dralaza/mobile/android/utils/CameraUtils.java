/*
 * Checks for a usable camera by trying to open one: tryGetCamera returns the first camera that
 * opens, or null, and isCameraAvailable releases that camera straight away.
 */
package uk.co.dralaza.mobile.android.utils;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

/**
 * Utilities for working with a device camera.
 * 
 */
public final class CameraUtils {

	public static boolean isCameraAvailable() {
		Camera camera = tryGetCamera();
		if (camera != null) {
			camera.release();
			return true;
		}
		return false;
	}

	@TargetApi(9)
	public static Camera tryGetCamera() {
		Camera camera = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int cameraCount = Camera.getNumberOfCameras();
			// Open failures are logged and skipped, so a faulty camera at index 0 still lets index
			// 1 be tried.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				try {
					camera = Camera.open(camIdx);
					if (camera != null) {
						break;
					}
				} catch (RuntimeException e) {
					// Bad camera
					e.printStackTrace();
				}
			}
		} else {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				// Bad camera
				e.printStackTrace();
			}
		}
		return camera;
	}
}
