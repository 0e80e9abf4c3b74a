/*
 * Hosts a live camera preview, lets the user pick an incident type and capture photos, shows the
 * captured photos in a horizontal strip, and builds e-mail share intents for them. One photos list
 * object is shared with the preview, the gallery adapter and callers of getPhotos. That list
 * survives rotation because the instance is retained, and survives process death through the saved
 * state. The preview is rebuilt in every onResume and removed in onPause, so the type buttons work
 * only while the fragment is resumed. The host must call setSendClickListener after the view
 * exists, and setCallButtonEnable before the view is built for the change to show.
 */
package ru.vl.chat.CameraEventsNew;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.vl.chat.R;

public class CameraFragment extends Fragment implements IVLCameraInterface {
	public static final String TAG = CameraFragment.class.getName();
	private static final String CALL_NUMBER = "88000000000";
	/**
	 * Format string taking latitude first, then longitude.
	 */
	public static final String URL = "http://map.example/?lat=%s&lon=%s&pin=1&z=10";

	private CameraPreview preview;
	private FrameLayout mFrame;
	private HorizontalListView mPhotoGallery;
	private Button sendButton;
	private ImageButton clearButton;
	private ImageButton phoneBtn;	
	private ArrayList<Uri> photos;
	private ArrayList<PhotoInfo> photosInfo;
	private photosImageAdapter photoAdapter;
    ImageView buttonPolice;
    ImageView buttonRoadWorks;
    ImageView buttonDtp;
    ImageView buttonDeer;
    /**
     * 0 means no type has been chosen yet; otherwise it holds a PhotoInfo type code, fixed by the
     * first type button tapped until the clear button resets it.
     */
    int photoType = 0;
    
    int imageSize;
    int imagePaddingSize;
    
	/**
	 * Kept so that a view rebuilt after rotation gets the same send handler again in onCreateView;
	 * null until setSendClickListener is called.
	 */
	View.OnClickListener clickListener;
	/**
	 * Read only in onCreateView, so a change takes effect the next time the view is built.
	 */
	boolean isCallEnabled = false;
	 
    private boolean isHintWasHidden = false;

    public CameraFragment() {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Because the instance is retained, these lists survive configuration changes and are
		// created only once. After the process was killed, the photos come back from the state.
		if (photos == null && savedInstanceState != null) {
			photos = savedInstanceState.getParcelableArrayList("PHOTOS");
		}
		if (photos == null) {
			photos = new ArrayList<Uri>();
		}
		if (photosInfo == null) {
			photosInfo = new ArrayList<PhotoInfo>();
		}
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_creator_fragment, null);

		mPhotoGallery = (HorizontalListView) v.findViewById(R.id.photosList1);

		sendButton = (Button) v.findViewById(R.id.sendPhotoBtn);
		sendButton.setOnClickListener(clickListener);

		clearButton = (ImageButton) v.findViewById(R.id.clearPhotoBtn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Empties the Uri list and the metadata list together so they stay in step,
				// refreshes the strip, resets the strip's mCurrentX to 0, and sets photoType back
				// to 0 so the next type button can choose again.
				photos.clear();
				photosInfo.clear();
				photoAdapter.notifyDataSetChanged();
				mPhotoGallery.mCurrentX = 0;
				photoType = 0;
                displayElements(false);				
			}
		});
		
		phoneBtn = (ImageButton) v.findViewById(R.id.phoneIB);
		if (isCallEnabled)
		{
			phoneBtn.setVisibility(View.VISIBLE);			
		}
		else
		{
			phoneBtn.setVisibility(View.GONE);
		}
		
		phoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent dialIntent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + CALL_NUMBER));
				view.getContext().startActivity(dialIntent);
			}
		});

        int gallHeight = mPhotoGallery.getLayoutParams().height;
        float density = getResources().getDisplayMetrics().density;
        // Padding in pixels is 4 dp plus 6 px; at density 2.0 that is (int)(8 + 6) = 14.
        imagePaddingSize = (int)(4*density+3*2);
        // Each thumbnail cell is a square as tall as the gallery's layout height; a 120 px gallery
        // with 14 px padding gives bitmaps of 120 - 2*14 = 92 px.
        imageSize = gallHeight;
		// The adapter holds the same list object as this fragment, so notifyDataSetChanged after
		// the list changes is enough to refresh it.
		photoAdapter = new photosImageAdapter(getActivity(), photos, imageSize, imagePaddingSize);
		mPhotoGallery.setAdapter(photoAdapter);
		
		buttonPolice = (ImageView) v.findViewById(R.id.buttonPolice);
		buttonRoadWorks = (ImageView) v.findViewById(R.id.buttonRoadWorks);
		buttonDtp = (ImageView) v.findViewById(R.id.buttonDtp);
		buttonDeer = (ImageView) v.findViewById(R.id.buttonDeer);
		

		buttonPolice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first type button tapped sets the type; later taps keep it and just
				// pass the tap to the preview, which exists only between onResume and onPause.
				if (photoType == 0){
					photoType = PhotoInfo.POLICE;
				}
				preview.performClick();
			}
		});

		buttonRoadWorks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoType == 0){
					photoType = PhotoInfo.WORK;
				}
				preview.performClick();
			}
		});

		buttonDtp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoType == 0){
					photoType = PhotoInfo.DTP;
				}
				preview.performClick();
			}
		});

		buttonDeer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoType == 0){
					photoType = PhotoInfo.DEER;
				}
				preview.performClick();
			}
		});

		return v;
	}
	
	@Override
	public void setSendClickListener(View.OnClickListener listener) {
		// sendButton must already exist, so this works only after onCreateView; the listener is
		// also stored for the next rebuilt view.
		sendButton.setOnClickListener(listener);
		clickListener = listener;		
	}

	@Override
	public void setCallButtonEnable(boolean isEnabled) {
        isCallEnabled = isEnabled;
	}


    @Override
    public ArrayList<Uri> getPhotos(){
    	// Returns the live list rather than a copy; changes made through it show in the gallery
    	// after updateGallery.
    	return photos;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Limits the chooser to e-mail apps whose lowercased package or activity name contains type,
	 * so type should be given in lowercase. Each match gets an ACTION_SEND_MULTIPLE intent
	 * carrying every photo, with url as the body text. The first match becomes the chooser's main
	 * target and the rest go into EXTRA_INITIAL_INTENTS. If nothing matches, source is wrapped in
	 * a plain chooser instead.
	 */
	public Intent createEmailOnlyChooserIntent(Intent source,
			CharSequence chooserTitle, String type, String url) {
		Stack<Intent> intents = new Stack<Intent>();
		// Apps that resolve a bare mailto: SENDTO are taken as the e-mail clients.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		List<ResolveInfo> activities = getActivity().getPackageManager()
				.queryIntentActivities(i, 0);

		for (ResolveInfo ri : activities) {
			if (ri.activityInfo.packageName.toLowerCase().contains(type)
					|| ri.activityInfo.name.toLowerCase().contains(type)) {
				Intent target = new Intent();
				target.setPackage(ri.activityInfo.packageName);
				target.setAction(Intent.ACTION_SEND_MULTIPLE);
				target.setType("message/rfc822");
				target.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
				target.putExtra(Intent.EXTRA_TEXT, url + "\n ");
				target.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "reports@mail.example" });
				target.putExtra(Intent.EXTRA_SUBJECT, "Происшествия на дороге");
				intents.add(target);
			}
		}

		if (!intents.isEmpty()) {
			// Stack is a Vector, so remove(0) takes the first match added, not the top of the
			// stack.
			Intent chooserIntent = Intent.createChooser(intents.remove(0),
					chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					intents.toArray(new Parcelable[intents.size()]));

			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The preview is dropped on every pause; onResume builds a fresh one.
		mFrame.removeView(preview);
	}

	@Override
	public void onResume() {
		super.onResume();
		preview = new CameraPreview(this, photos);
		mFrame = (FrameLayout) getView().findViewById(R.id.cameraFrame);
		// Index 0 puts the preview beneath the frame's other children, which are drawn after it.
		mFrame.addView(preview, 0);
		// Restores the right controls when the view comes back with photos already kept, for
		// example after rotation.
		if (photos.size() > 0){
			displayElements(true);
		}
		else{
			displayElements(false);
		}
	}

	public void updateGallery() {
		photoAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Same key that onCreate reads back when the fragment is recreated.
		outState.putParcelableArrayList("PHOTOS", photos);
		super.onSaveInstanceState(outState);
	}
	
	
	void displayElements(boolean isOnePhotoWasCaptured)
	{
		// Does nothing before the view exists or after it is gone. Only alpha is animated: with
		// photos, the strip and the clear and send buttons fade in while the four type buttons
		// fade out; with none, the reverse happens.
		View v = getView();
		if (v != null) {
			if (isOnePhotoWasCaptured) {
				mPhotoGallery.animate().alpha(1);
				clearButton.animate().alpha(1);
				sendButton.animate().alpha(1);
				buttonPolice.animate().alpha(0);
				buttonRoadWorks.animate().alpha(0);
				buttonDtp.animate().alpha(0);
				buttonDeer.animate().alpha(0);
				if (!isHintWasHidden) {
					isHintWasHidden = true;
				}
			} else {
				mPhotoGallery.animate().alpha(0);
				clearButton.animate().alpha(0);
				sendButton.animate().alpha(0);
				buttonPolice.animate().alpha(1);
				buttonRoadWorks.animate().alpha(1);
				buttonDtp.animate().alpha(1);
				buttonDeer.animate().alpha(1);
			}
		}		
	}
	
	public int getPhotoType(){
		return photoType;
	}
	
	/**
	 * Appended to the list that the clear button empties together with photos.
	 */
	public void addPhotoInfo(PhotoInfo photoInfo){
		photosInfo.add(photoInfo);
	}
	
    public String getFragmentTag()
    {
    	return TAG;
    }
}
