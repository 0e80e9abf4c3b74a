/*
 * Application.onCreate calls onLoad once on each registered manager that implements this.
 */
package ru.vl.chat.com.xabber.android.data;

/**
 * A manager that loads its data when the application starts (on the main thread).
 */
public interface OnLoadListener {

    void onLoad();
}
