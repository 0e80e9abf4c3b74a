// Stands in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh.library): a pull down past half its height starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    OnRefreshListener listener;
    private ProgressBar progress;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (progress == null) {
            // The progress shows as a bar at the top of this layout, while the library shows its
            // header over the action bar.
            progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public final void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pull(event);
        return listener != null;
    }

    private boolean pull(MotionEvent event) {
        if (listener == null || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = -1;
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).canScrollVertically(-1)) {
                        return false;
                    }
                }
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    return false;
                }
                float pulled = event.getY() - downY;
                if (pulled > getHeight() / 2f) {
                    downY = -1;
                    setRefreshing(true);
                    listener.onRefreshStarted(this);
                }
                return pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            default:
                downY = -1;
                return false;
        }
    }
}
