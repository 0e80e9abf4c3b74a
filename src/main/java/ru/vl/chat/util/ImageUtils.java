/*
 * Static helpers for images and the window. They pick an avatar's background or text color from
 * two parallel palettes and rescale an image before upload, falling back to the original file.
 * They also toggle the keep-screen-on flag and resolve a content uri to a file path through a
 * media query.
 */
package ru.vl.chat.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import ru.vl.chat.com.xabber.android.UploadChatImage;

public class ImageUtils {


	public static int sizeOfColors = 13;

	/**
	 * Parallel to avatarsColorText: the same index gives a background color and its matching text
	 * color, and both arrays hold 13 entries.
	 */
	private static int[] avatarsColorBackground = new int[]{0xffff6666, 0xffff6666,
			0xffff66b3, 0xffb678ff, 0xff908cff, 0xff76bbff, 0xff6ce7d8,
			0xffabe233, 0xffcfe233, 0xffffce00, 0xffe2a633, 0xffff8666, 0xffe23333};
	private static int[] avatarsColorText = new int[]{0xff803333, 0xff803333,
			0xff803359, 0xff5b3c80, 0xff363380, 0xff365d80, 0xff36736c,
			0xff57731a, 0xff68731a, 0xff806600, 0xff73541a, 0xff804433, 0xff731a1a};

	/**
	 * The Long is used as an array index. Null counts as 0, and a value of 13 or more falls back
	 * to 0. So color 5 picks the sixth entry and color 20 picks the first.
	 */
	public static int getAvatarColor(Long color, boolean is_background){
		if(color == null) color = 0L;
		int pos_color = color.intValue();
		if(pos_color >= avatarsColorBackground.length){
			pos_color = 0;
		}
		return is_background ? avatarsColorBackground[pos_color] : avatarsColorText[pos_color];
	}

	/**
	 * Asks for a rescale within 1280 by 1280. If the result is null or the call throws, the
	 * original file name is returned.
	 */
	public static String compressImage(String fileName){
		String fileNameForUpload = fileName;
		try {
			String rescaled = UploadChatImage.rescaleImageToSize(fileName, 1280, 1280);
			if (rescaled != null) {
				fileNameForUpload = rescaled;
			}
		} catch (Exception e){
			Log.e("Exception",String.valueOf(e.getMessage()));
		}
		return fileNameForUpload;
	}

	/**
	 * A null activity is ignored; otherwise the flag is added to or cleared from the activity's
	 * window.
	 */
	public static void setLockScreenOn(Activity main, boolean lock){
		if(main != null) {
			if(lock){
				main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else{
				main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Returns the file path from the first row for the uri, or null when the query gives no
	 * cursor or no row.
	 */
	public static String getPath(Activity activity, Uri uri) {
		String selectedImagePath = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			// getColumnIndexOrThrow throws IllegalArgumentException if the result has no DATA
			// column.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (!cursor.moveToFirst()) return null;
			selectedImagePath = cursor.getString(column_index);
		}
		return selectedImagePath;
	}
}
