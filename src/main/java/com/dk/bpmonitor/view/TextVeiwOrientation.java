/*
 * TextView that draws its own text a quarter turn counterclockwise. The canvas is turned -90
 * degrees about its centre and shifted vertically. The text is then drawn in white, centred
 * horizontally, with its top at the shifted origin; super.onDraw is not called.
 */
package com.dk.bpmonitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextVeiwOrientation extends TextView {
	public TextVeiwOrientation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = getText().toString();
		Paint p = getPaint();
		canvas.save();

		//旋转90度
		canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);

		//偏移到绘制点
		float mX = canvas.getWidth() / 2 + canvas.getHeight() / 2;
		float mY = 0;
		mX = 0;
		// For a 100 by 40 canvas the shift is -(50 - 20) = -30.
		mY = -(canvas.getWidth() / 2 - canvas.getHeight() / 2);
		canvas.translate(mX, mY);

		if (text != null) {
			float[] widthArray = new float[(getText()).length()];
			p.getTextWidths(text, widthArray);
			float textWidth = 0;
			for (float width : widthArray) {
				textWidth += width;
			}

			p.setColor(Color.WHITE);

			Paint.FontMetrics fm = p.getFontMetrics();
			// FontMetrics对象
			float fontHeight = (Math.abs(fm.top));
			canvas.drawText(text, canvas.getWidth() / 2 - textWidth / 2, fontHeight,
					p);
		}

		canvas.restore();
	}
}
