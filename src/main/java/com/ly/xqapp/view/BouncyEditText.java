/*
 * Edit text that, on gaining focus, starts at 95% scale and animates back to full size over 200 ms
 * with an overshoot, so it briefly grows past 100% before settling. Losing focus changes nothing.
 */
package com.ly.xqapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;

/**
 * 获得焦点时轻轻弹起的输入框
 */
public class BouncyEditText extends EditText {

	public BouncyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			setScaleX(0.95f);
			setScaleY(0.95f);
			animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(200).start();
		}
	}
}
