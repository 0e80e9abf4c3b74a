/*
 * Holds a context and a message item given at construction, and provides three helpers: reading a
 * "url" field from a JSON reply, testing whether any network is active, and turning a string into
 * a lowercase hex SHA-256 digest. The helpers never read the stored fields; each works only on its
 * arguments.
 */
package ru.vl.chat.com.xabber.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

public class DeleteChatImageFromServer {
	static final String TAG = DeleteChatImageFromServer.class.toString();
	public GeoPoint geoPoint;
	public Context context;
	public MessageItem messageItem = null;
	

	public DeleteChatImageFromServer(final Context context,
			MessageItem messageItem) {
		this.context = context;
		this.messageItem = messageItem;
		
	}
		
	public void startUploadingImage() {
	}

	/**
	 * Returns null both when the key is absent and when the text is not valid JSON, so a caller
	 * cannot tell the two cases apart.
	 */
	private String parseJsonResponce(String jsonResponce) {
		String pictureUrl = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonResponce);

			if (jsonObj.has("url")) {
				pictureUrl = jsonObj.getString("url");
			}
		} catch (JSONException jex) {
			Log.e(TAG, "responce json ex: " + jex.getMessage());
			pictureUrl = null;
		}

		return pictureUrl;
	}

	private boolean isOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false; a link that is still being set up already counts as
		// online.
		return cm.getActiveNetworkInfo() == null ? false : cm
				.getActiveNetworkInfo().isConnectedOrConnecting();

	}

	public String computeHashSHA256(String data)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		byte[] bytes = md.digest(data.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits and dropping the first keeps exactly two, so
			// byte 0x0a becomes "0a" rather than "a" and the whole digest is 64 characters.
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}
}
