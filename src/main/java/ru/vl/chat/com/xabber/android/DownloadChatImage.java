/*
 * Downloads the picture linked from a chat message into a subfolder of the shared Pictures
 * directory, then records the result on the message. run drives the work: it builds the target
 * path, calls downloadImageFile up to twice, and on success may add the file to the gallery,
 * stores the path on the item, saves it to the message table on a background thread and signals a
 * chat change. downloadImageFile checks free space, then streams the data into the file through
 * flow, and deletes the file when the copy fails or is stopped. The volatile stop flag is read by
 * both of those methods.
 */
package ru.vl.chat.com.xabber.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.MessageTable;
import ru.vl.chat.map.util.IoUtil;
import ru.vl.chat.map.util.MediaGalleryUtil;

public class DownloadChatImage {

    final String TAG = DownloadChatImage.class.toString();
    int totalSize = 1;
	private ProgressDialog dialog;
	private final String photoFileName;
	private final String fileUrl;
    
	String actionWithUser, actionWithAccount;
	public MessageItem messageItem;
    
    /**
     * Volatile so a write made on another thread is seen by the copy loop while it runs.
     */
    private volatile boolean isStopped = false;
	
    public DownloadChatImage(MessageItem messageItem) {
    	
    	// Keeps the text after the last slash, so "a/b.jpg" gives "b.jpg"; with no slash,
    	// lastIndexOf gives -1 and the whole string is kept.
    	photoFileName = messageItem.getPhotoUrl().substring(messageItem.getPhotoUrl().lastIndexOf("/") + 1);
    	fileUrl = messageItem.getPhotoUrl();
    	actionWithAccount = messageItem.getChat().getAccount();;
    	actionWithUser = messageItem.getChat().getUser();
    	this.messageItem = messageItem;
    	

    }
    
    public void run() {
    	boolean result = false;
		try {
			int trynum = 1;
	        boolean isRetryableError = true;
	        // photoFileName has no slash, so the same name comes back with the folder prepended;
	        // the result is null when the folder cannot be created.
	        String destinationFilePath = getDestinationFilenameFromUrl(photoFileName);
	        
	        
	        // trynum starts at 1 and must stay below 3, so there are at most two attempts;
	        // isRetryableError keeps its initial value, so only a success (break) or the count
	        // ends the loop.
	        while (trynum < 3 && isRetryableError) {
	        	result = downloadImageFile(fileUrl, destinationFilePath);
	        	if(!result){
	        		trynum++;
	        		continue;
	        	}
                if (SettingsManager.saveToGalleryEnabled())
                    MediaGalleryUtil.addPicturetoGalley(Application.getInstance(), destinationFilePath);

				messageItem.setPhotoPath(destinationFilePath);
				messageItem.isDnldInProgress = false;
				
				// The item is updated in memory before this database write is queued, so the chat
				// refresh below already sees the new path.
				Application.getInstance().runInBackground(new Runnable()
		        {
		            public void run() {
						// save photo filename to db
						MessageTable.getInstance().updatePhotoPath(messageItem);
		            }
		        });
				
				MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(), messageItem.getChat().getUser(), true);
				break;
	        }
			
		} catch (Exception e) {
			Log.e("HTTPException", e.getMessage());
		} finally {
			// Covers both cases, running out of attempts and an exception: the in-progress flag is
			// cleared and the chat is refreshed so the message stops showing a download.
			if(!result){
				Toast.makeText(Application.getInstance(), R.string.chat_download_image_error, Toast.LENGTH_SHORT).show();
				messageItem.isDnldInProgress = false;
				MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(), messageItem.getChat().getUser(), true);
			}
		}
		
    }

    public boolean downloadImageFile(String fileUrl, String destinationFilePath) {
        File tmpFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        int downloadedSize = 0;
        try {
            URL sourceUrl = new URL(fileUrl);
            tmpFile = new File(destinationFilePath);
            URLConnection connection = sourceUrl.openConnection();
            connection.connect();
            // This is -1 when the server sends no length; the space check then passes for any
            // non-negative free space.
            int contentSize = connection.getContentLength();

            checkAvailableSpace(tmpFile, contentSize);

            downloadedSize = 0;
            // downloadedSize is 0 here, so totalSize equals the content length and the stream
            // below opens in overwrite mode, not append.
            totalSize = downloadedSize + contentSize;

            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(tmpFile, downloadedSize > 0);
            result = flow(inputStream, outputStream, downloadedSize, totalSize);
            // A successful copy returns at once, and the finally block still closes both streams.
            if (!isStopped) {
            	if(result) {          
            	    result = true;
            	    return result;
            	}
            	// a failed copy leaves no partial file behind either
            	cleanup(tmpFile);
            } else {
            	// a stopped download leaves no partial file behind
            	cleanup(tmpFile);
            	result = false;
            }

        } catch (IOException e) {
            Log.e(TAG, "Downloading failed", e);
            cleanup(tmpFile);
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (inputStream != null) {
                try {
                	inputStream.close();
                } catch (IOException e) {
                	Log.e(TAG, "", e);
                }
            }
        }
        return result;
    }
    
    /**
     * Compares the free space in the target folder with the reported length; the thrown
     * IOException is caught in downloadImageFile and counts as a failed attempt.
     */
    private void checkAvailableSpace(File tmpFile, int totalBytes) throws IOException {
        long availableDiskSpace = IoUtil.calcAvailableSpace(tmpFile.getParentFile());
        if (availableDiskSpace < totalBytes) {
            throw new IOException("Not enough space");
        }
    }
    
    private void cleanup(File tmpFile) {
        if (tmpFile != null && tmpFile.exists()) {
        	IoUtil.deleteQuietly(tmpFile);
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read stops returning data. Returns true only when the
     * stream is fully read. Read or write errors are logged and give false. The stop flag is
     * checked after each chunk, so the last chunk is already written.
     */
    private boolean flow(InputStream inputStream, OutputStream outputStream, int downloadedSize, int totalSize) throws IOException {
        boolean result = false;
        try {
            byte[] buffer;
            buffer = new byte[1024];
            int sizeOfReading;
            // read returns -1 at end of stream; it cannot return 0 here because the buffer is
            // never empty.
            while ((sizeOfReading = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, sizeOfReading);
                downloadedSize += sizeOfReading;
                if (isStopped) {
                    return result;
                }

            }

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Downloading failed", e);
        }
        return result;
    }

    public static boolean isWiFIConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service and a missing Wi-Fi entry both give false, and so does a Wi-Fi link
        // that is still connecting.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return networkInfo == null ? false : networkInfo.isConnected();

    }

    public static String getDestinationFilenameFromUrl(String photoUrl) {

        String imageFileName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
        // Images go into a fixed subfolder of the public Pictures directory, which is created with
        // any missing parents on first use.
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/чат Chat.example");


        if (!path.exists()) {
            if (!path.mkdirs()) {
                return null;
            }
        }
        // For example, the name "b.jpg" gives the folder's absolute path, a separator, then
        // "b.jpg".
        return path.getAbsolutePath() + File.separator + imageFileName;
    }

}
