package com.prinodor.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The gender switch: a two-state CompoundButton (checked = 男, unchecked = 女) whose track the
 * screens set with setBackgroundResource; its label comes from textOn/textOff.
 */
public class Switch extends ToggleButton {
	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
