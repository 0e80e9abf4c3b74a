/*
 * Camera preview surface for CameraFragment. The view opens the camera when it is attached and
 * releases it when detached, and shows the preview while its surface exists. On a tap it takes a
 * JPEG, writes it under the app's external pictures folder and appends the file's Uri to the list
 * it shares with the fragment. It then hands the fragment a PhotoInfo, refreshes the fragment's
 * gallery and restarts the preview.
 */
package ru.vl.chat.CameraEventsNew;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.vl.chat.Application;
import ru.vl.chat.map.util.FsUtil;

/**
 * Shows the camera picture; a click takes a photo, saves it to a file and adds it to the
 * fragment's photos with its place, time and the event type chosen.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener,
		Camera.PictureCallback {

	private final CameraFragment fragment;
	/**
	 * The fragment's list; this view only appends to it.
	 */
	private final ArrayList<Uri> photos;
	private Camera camera;

	public CameraPreview(CameraFragment fragment, ArrayList<Uri> photos) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.photos = photos;
		getHolder().addCallback(this);
		setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The camera is held for this view from attach until onDetachedFromWindow releases it.
		camera = Camera.open();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Runs after onAttachedToWindow, so the camera is already open.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(CameraFragment.TAG, "Preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here; the camera stays open until the view is detached.
		camera.stopPreview();
	}

	@Override
	public void onClick(View v) {
		// Only the JPEG callback is given. The camera stops its preview after the shot, and
		// onPictureTaken starts it again.
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera taken) {
		long time = System.currentTimeMillis();
		// The name comes from the capture time in milliseconds, for example time 1234 gives
		// "event_1234.jpg".
		File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "event_" + time + ".jpg");
		try {
			FsUtil.writeInputStreamToFile(new ByteArrayInputStream(data), file, true);
		} catch (IOException e) {
			Log.e(CameraFragment.TAG, "Photo not saved", e);
			// When writing fails, nothing is added to the photos or the fragment.
			return;
		}
		photos.add(Uri.fromFile(file));
		// The PhotoInfo holds the location (E6 GeoPoint), the same time as the file name, and the
		// type currently chosen in the fragment.
		fragment.addPhotoInfo(new PhotoInfo(Application.getInstance().getDeviceLocationController().getMyLocationE6(),
				time, fragment.getPhotoType()));
		fragment.updateGallery();
		fragment.displayElements(true);
		// Restarts the preview that takePicture stopped.
		taken.startPreview();
	}
}
