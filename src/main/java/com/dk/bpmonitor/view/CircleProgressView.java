/*
 * Animated ring progress indicator. setProgress turns a percentage into a target angle and asks
 * for a redraw. Each onDraw fills the view except a central circle, strokes an arc along that
 * circle, then adds one degree and posts another redraw until it passes the target, so the arc
 * grows one degree per frame.
 */
package com.dk.bpmonitor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dk.bpmonitor.R;

public class CircleProgressView extends View {

	/**
	 * Degrees drawn so far; onDraw only ever raises it, so a later, smaller progress does not
	 * shrink the arc.
	 */
	private float mAngleStep = 0;
	private float mAngleEnd = 0;

	private Drawable mCircleCoverDrawable = getResources().getDrawable(R.drawable.circle_cover);

	/**
	 * Integer division happens before widening to float: an intrinsic width of 200 gives radius 50
	 * and stroke width 90.
	 */
	private float mInnerRadius = mCircleCoverDrawable.getIntrinsicWidth() / 4;
	private float mStrokeWidth = (mCircleCoverDrawable.getIntrinsicWidth() / 2 - 10);

	private Paint mPaint;
	private Paint mCirclePaint;
	private Paint mAlpaPaint;
	private Path mClipPath;
	private Rect mClipRect;
	private Path mPath;
	private RectF mOval;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mPaint.setARGB(255, 255, 186, 0);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStyle(Paint.Style.STROKE);

		mCirclePaint = new Paint(mPaint);
		mCirclePaint.setARGB(255, 156, 216, 237);

		mAlpaPaint = new Paint();
		mAlpaPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mAlpaPaint.setAntiAlias(true);
		mAlpaPaint.setARGB(255, 32, 139, 176);
		mAlpaPaint.setStyle(Paint.Style.FILL);

		mPath = new Path();

		setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	/**
	 * 
	 * 功能说明：传入数据
	 * @param progress 传入的数据
	 */
	public void setProgress(float progress) {
		// Progress is a percentage: 50 gives 180 degrees, and 100 gives 360, which is clamped to
		// 355.9999.
		mAngleEnd = (360 * progress) / 100;
		if (mAngleEnd >= 360) {
			mAngleEnd = 355.9999f;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		float centerX = width / 2;
		float centerY = height / 2;

		// Clip path, rect and oval are built once from the size at the first draw and are not
		// rebuilt if the view is resized.
		if (mClipPath == null) {
			mClipPath = new Path();
			mClipPath.addCircle(centerX, centerY, mInnerRadius, Path.Direction.CW);
		}

		if (mClipRect == null) {
			mClipRect = new Rect(0, 0, width, height);
		}

		// The inner circle is excluded from drawing, so the rectangle fill leaves a round hole in
		// the middle.
		canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);
		canvas.drawRect(mClipRect, mAlpaPaint);

		if (mOval == null) {
			float startX = centerX - (mInnerRadius * 2 + 5) / 2;
			float startY = centerY - (mInnerRadius * 2 + 5) / 2;
			float endX = (startX + mInnerRadius * 2 + 5);
			float endY = (startY + mInnerRadius * 2 + 5);
			mOval = new RectF(startX, startY, endX, endY);
		}

		mPath.reset();

		if (mAngleStep < 90) {
			mPath.arcTo(mOval, 0, mAngleStep);
		} else if (mAngleStep > 90 && mAngleStep < 180) {
			mPath.arcTo(mOval, 90, -mAngleStep);
		} else if (mAngleStep > 180 && mAngleStep < 270) {
			mPath.arcTo(mOval, -90, mAngleStep);
		} else if (mAngleStep > 270 && mAngleStep <= 360) {
			mPath.arcTo(mOval, 180, -mAngleStep);
		}

		canvas.drawPath(mPath, mPaint);

		// With progress 50 the step passes 0 through 180, so about 181 frames run before the
		// redraws stop at 181.
		if (mAngleStep <= mAngleEnd) {
			mAngleStep++;
			this.postInvalidate();
		}
	}
}
