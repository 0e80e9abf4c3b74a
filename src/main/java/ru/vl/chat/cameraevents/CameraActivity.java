/*
 * Activity around CameraFragment. It adds the fragment under CameraFragment.TAG unless one
 * survived recreation. The intent_started_for_results extra decides what send does: return the
 * newest photo's path, or build a mail with all photos and a location link. Send is wired in
 * onStart, once the fragment's view exists, and does nothing while no photo has been taken.
 */
package ru.vl.chat.cameraevents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import ru.vl.chat.Application;
import ru.vl.chat.CameraEventsNew.CameraFragment;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * Hosts CameraFragment. Started for a result, send returns the last photo's file; otherwise send
 * mails the photos as a road event report.
 */
public class CameraActivity extends ManagedActivity {

	/**
	 * Given to setResult as the result code.
	 */
	public static final int REQUEST_CODE_IMAGE_FOR_SEND = 3;
	/**
	 * Extra key under which the result intent carries the photo's file path.
	 */
	public static final String intent_result_image_filename = "intent_result_image_filename";
	public static final String intent_started_for_results = "intent_started_for_results";

	private CameraFragment fragment;
	private boolean startedForResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startedForResults = getIntent().getBooleanExtra(intent_started_for_results, false);
		// A fragment kept from before recreation is reused with its photos, so the call-button
		// flag is set only on a new one.
		fragment = (CameraFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
		if (fragment == null) {
			fragment = new CameraFragment();
			// The call button is hidden when the activity was started for a result.
			fragment.setCallButtonEnable(!startedForResults);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment, CameraFragment.TAG).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's view exists from here on (setSendClickListener needs its send button).
		fragment.setSendClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Uri> photos = fragment.getPhotos();
				if (photos.isEmpty()) {
					return;
				}
				if (startedForResults) {
					// Returns the newest photo, for example the third when three were taken.
					setResult(REQUEST_CODE_IMAGE_FOR_SEND, new Intent().putExtra(intent_result_image_filename,
							photos.get(photos.size() - 1).getPath()));
					finish();
				} else {
					GeoPoint place = Application.getInstance().getDeviceLocationController().getMyLocationE6();
					// E6 values are divided into degrees, for example 55123456 gives 55.123456.
					// Locale.US keeps '.' as the decimal mark, and the text is empty when no
					// location is known.
					String url = place == null ? ""
							: String.format(Locale.US, CameraFragment.URL, place.getLatitudeE6() / 1E6, place.getLongitudeE6() / 1E6);
					// Offered to every app that takes it when no mail app is found.
					Intent source = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822")
							.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos).putExtra(Intent.EXTRA_TEXT, url + "\n ")
							.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@mail.example" })
							.putExtra(Intent.EXTRA_SUBJECT, "Происшествия на дороге");
					startActivity(fragment.createEmailOnlyChooserIntent(source, "", "mail", url));
				}
			}
		});
	}
}
