/*
 * Lays out every adapter item in a single row and scrolls by an offset. When the size or the data
 * changes, layout moves the current children into a reuse pool and builds one child per adapter
 * item, not just the visible ones. It measures each child at its natural width and the full
 * height, and keeps their running left edges in mLefts. Every layout then clamps mCurrentX and
 * places each child shifted left by it. Drags and setSelection only change mCurrentX and request a
 * layout.
 */
package ru.vl.chat.CameraEventsNew;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's items out in one row; a horizontal drag scrolls it (mCurrentX is the scroll
 * offset in pixels).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Pixels of the row hidden past the left edge, kept between 0 and total width minus view width
	 * by onLayout.
	 */
	public int mCurrentX;
	/**
	 * Child index of the selection; -1 means no selection.
	 */
	private int mSelection = -1;
	/**
	 * Set by the observer so that the next onLayout rebuilds every child.
	 */
	private boolean mDataChanged;
	/**
	 * mLefts[i] is item i's left edge and the last entry is the total width, so the length is
	 * count + 1. The initial single zero lets the clamp work before the first build.
	 */
	private int[] mLefts = new int[1];
	private ListAdapter mAdapter;
	/**
	 * Old children offered to the adapter as convertView during a rebuild; cleared afterwards.
	 */
	private final List<View> mRecycled = new ArrayList<View>();
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The flag makes the requested layout rebuild the children, even when the size is
			// unchanged.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what lets the detector report the scrolls that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which raises the offset and
				// moves the content left.
				mCurrentX += (int) distanceX;
				requestLayout();
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Detaches from the old adapter, so its changes no longer trigger layouts here.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		// Marks the data as changed and requests a layout, just as an adapter change would.
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		// Child indices match adapter positions, because every item gets a child.
		return mSelection < 0 || mSelection >= getChildCount() ? null : getChildAt(mSelection);
	}

	@Override
	public void setSelection(int position) {
		mSelection = position;
		View child = getSelectedView();
		if (child != null) {
			// The child's left already includes the scroll, so adding it brings the item to the
			// view's left edge. For example, offset 100 and mLefts 300 give left 200, and the
			// offset becomes 300.
			mCurrentX += child.getLeft();
			requestLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (changed || mDataChanged) {
			mDataChanged = false;
			// The current children are kept for reuse before they are removed.
			for (int i = 0; i < getChildCount(); i++) {
				mRecycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			mLefts = new int[mAdapter.getCount() + 1];
			for (int i = 0; i < mLefts.length - 1; i++) {
				View child = mAdapter.getView(i, mRecycled.isEmpty() ? null : mRecycled.remove(0), this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Items without params get full height and their own width.
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				// An UNSPECIFIED parent width lets a WRAP_CONTENT child take its natural width;
				// the height is exactly the view's height.
				child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY), 0, params.height));
				// For example, widths 80 and 120 give mLefts {0, 80, 200}.
				mLefts[i + 1] = mLefts[i] + child.getMeasuredWidth();
			}
			mRecycled.clear();
		}
		// The row scrolls no further than its last item's right edge.
		mCurrentX = Math.max(0, Math.min(mLefts[mLefts.length - 1] - (right - left), mCurrentX));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child spans its own left edges minus the offset, at its measured height.
			child.layout(mLefts[i] - mCurrentX, 0, mLefts[i + 1] - mCurrentX, child.getMeasuredHeight());
		}
	}
}
