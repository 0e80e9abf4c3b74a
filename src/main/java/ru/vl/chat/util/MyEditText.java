/*
 * An EditText used as a search field, with a search icon on the left and a clear icon on the
 * right. The clear icon shows while the field holds text and hides when it is empty. A tap on the
 * clear icon empties the field, an Enter key press is consumed, and input is cut to forty
 * characters. The constructor wires all of this up, and the listeners share the icon drawables
 * captured as final locals.
 */
package ru.vl.chat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.vl.chat.R;

public class MyEditText extends EditText {
	private static final int	MAX_LENGTH	= 40;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Below API level 14, the platform edit_text drawable is set as the background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.setBackgroundResource(android.R.drawable.edit_text);
		}

		// Returning true for an Enter key-down event marks it as handled; any other action returns
		// false.
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public synchronized boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// consume the Enter key press
				return event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});
		// handle button
		String showButton = "editing";
		// Fixed to "right", so the clear icon goes in the right compound slot and taps are checked
		// at the right edge.
		final String buttonGravity = "right";

		String shared = "";

		final Drawable x = getResources().getDrawable(R.drawable.ic_action_cancel);
		// The view height is set to the clear icon's intrinsic height.
		setHeight(x.getIntrinsicHeight());

		x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
		Drawable x_image = null;
		// With showButton "editing" and shared empty, this chain leaves x_image null, so the field
		// starts with only the search icon.
		if (showButton.equals("never")) {
			x_image = null;
		} else if (showButton.equals("always")) {
			x_image = x;
		} else if (showButton.equals("editing")) {
			x_image = shared.equals("") ? null : x;
		} else if (showButton.equals("unlessEditing")) {
			x_image = shared.equals("") ? x : null;
		} else {
			x_image = null;
		}

		final Drawable searchIcon =  getResources().getDrawable(R.drawable.ic_action_search_blue);
		// The search icon gets the clear icon's size, so both icons are drawn with the same
		// bounds.
		searchIcon.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());

		setCompoundDrawables(searchIcon, null, buttonGravity.equals("right") ? x_image : null, null);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
				// right slot. A tap is checked only while the clear icon is showing.
				if (getCompoundDrawables()[buttonGravity.equals("left") ? 0 : 2] != null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// With a width of 500, right padding of 10 and a 48-pixel icon, a release
						// at x greater than 442 counts as a tap on the icon.
						if ((buttonGravity.equals("left") && event.getX() < getPaddingLeft() + x.getIntrinsicWidth())
								|| (buttonGravity.equals("right") && event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth())) {
							// handle button
							String showButton = "editing";
							Drawable x_image = null;
							// With showButton "editing", this chain gives null, so the right icon
							// is removed once the field is cleared.
							if (showButton.equals("never")) {
								x_image = null;
							} else if (showButton.equals("always")) {
								x_image = x;
							} else if (showButton.equals("editing")) {
								x_image = null;
							} else if (showButton.equals("unlessEditing")) {
								x_image = x;
							} else {
								x_image = null;
							}
							setText(""); // the clear button was tapped
							setCompoundDrawables(searchIcon, null, buttonGravity.equals("right") ? x_image : null, null);
						}
					}
				}
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				String showButton = "editing";
				Drawable x_image = null;
				if (showButton.equals("never")) {
					x_image = null;
				} else if (showButton.equals("always")) {
					x_image = x;
				} else if (showButton.equals("editing")) {
					// This runs on every text change, including the setText("") from a clear tap.
					// Non-empty text shows the clear icon and empty text hides it.
					x_image = getText().toString().equals("") ? null : x;
				} else if (showButton.equals("unlessEditing")) {
					x_image = getText().toString().equals("") ? x : null;
				} else {
					x_image = null;
				}
				setCompoundDrawables(searchIcon, null, buttonGravity.equals("right") ? x_image : null, null);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {

				// setText here fires the watchers again, but the new length equals MAX_LENGTH, so
				// the check fails and there is no further recursion. Pasting 45 characters keeps
				// the first 40, with the cursor at the end.
				if (s != null && s.length() > MAX_LENGTH) {
					setText(s.subSequence(0, MAX_LENGTH));
					setSelection(MAX_LENGTH);
				}
			}
		});
	}
}
