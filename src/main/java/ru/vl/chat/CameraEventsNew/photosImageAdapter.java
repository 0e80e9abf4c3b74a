/*
 * Shows each photo Uri in a list as a fixed-size square thumbnail. The adapter reads the list it
 * was given on every call, so the owner changes that list and then calls notifyDataSetChanged.
 * Each cell is imageSize pixels square. Its bitmap is decoded from the Uri's file path and scaled
 * to imageSize minus twice the padding.
 */
package ru.vl.chat.CameraEventsNew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class photosImageAdapter extends BaseAdapter {

	private Context mContext;
    private List<Uri> mPhotos;
    private int imageSize;
    private int imagePaddingSize;
    /**
     * Side of the scaled bitmap once padding is taken from both sides; it must stay positive,
     * because createScaledBitmap throws for a zero or negative size.
     */
    private int imageEncodedSize;
    
    public photosImageAdapter(Context context, List<Uri> photos, int imageSize, int imagePaddingSize) {
        mContext = context;
        mPhotos = photos;
        this.imageSize  = imageSize;
        this.imagePaddingSize = imagePaddingSize;
        this.imageEncodedSize = imageSize - imagePaddingSize*2;
    }

	@Override
	public int getCount() {
        return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (mPhotos.size() == 0) {
			view = null;
		} else {
			if (convertView == null) {
				view = new ImageView(mContext);
			} else {
				view = convertView;
			}

			// Only getPath is used, so the Uri must name a local file; the full-size file is
			// decoded on every call before scaling.
			Bitmap photo = BitmapFactory.decodeFile(mPhotos.get(position).getPath());
			if (photo != null) {
				photo = Bitmap.createScaledBitmap(photo, imageEncodedSize, imageEncodedSize, true);
				((ImageView) view).setImageBitmap(photo);
			}
			
			// Set to fixed size
			view.setLayoutParams(new AbsListView.LayoutParams(
					imageSize, imageSize));
			// Padding is applied only on the left and top, giving a single gap between
			// neighbouring cells.
			view.setPadding(imagePaddingSize, imagePaddingSize, 0, 0);
			((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		return view;
	}

}
