/*
 * Operations a host uses to drive a camera screen: set the send handler, read photo Uris, toggle
 * calling.
 */
package ru.vl.chat.CameraEventsNew;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

public interface IVLCameraInterface {

	public void setSendClickListener(View.OnClickListener listener);

	public ArrayList<Uri> getPhotos();

	public void setCallButtonEnable(boolean isEnabled);
}
