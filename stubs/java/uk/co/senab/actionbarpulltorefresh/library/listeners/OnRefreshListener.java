// Stands in for ActionBar-PullToRefresh's OnRefreshListener (uk.co.senab.actionbarpulltorefresh.library.listeners).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
