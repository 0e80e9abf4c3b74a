/*
 * Declares the callbacks for a page that becomes selected or stops being selected.
 */
package ru.vl.chat.com.xabber.android.ui.widget;

public class PageSwitcher {

    public interface OnSelectListener {

        void onSelect();

        void onUnselect();
    }
}
