/*
 * Draws a horizontal track with two round thumbs and maps positions to values linearly between the
 * absolute bounds. Touch picks the thumb nearer the finger and moves it, never letting it pass the
 * other one. The setters keep the same order. Values are held as doubles and returned as the type
 * of the absolute minimum, with rounding, so an Integer bar snaps to whole numbers. The listener
 * fires once per completed drag.
 */
package com.renrabex.diabete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs, the selected min and max, dragged between the absolute min and max.
 * The listener is told when a thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View
{
	public interface OnRangeSeekBarChangeListener<T>
	{
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Kept only for its runtime type, which decides how toT rounds values.
	 */
	private final T absMin;
	/**
	 * The selected values stay within [min, max] with selMin <= selMax; both the setters and touch
	 * keep these rules.
	 */
	private final double min, max;
	private double selMin, selMax;
	private int pressed = 0; // 0 none, 1 min thumb, 2 max thumb
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context)
	{
		super(context);
		absMin = absoluteMin;
		min = absoluteMin.doubleValue();
		max = absoluteMax.doubleValue();
		selMin = min;
		selMax = max;
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) { listener = l; }

	public T getSelectedMinValue() { return toT(selMin); }

	public T getSelectedMaxValue() { return toT(selMax); }

	public void setSelectedMinValue(T value)
	{
		// Pushing min above max drags max along with it. Example: on 0..100 with max at 40,
		// setting min to 60 gives 60..60.
		selMin = clamp(value.doubleValue(), min, max);
		if (selMin > selMax) selMax = selMin;
		invalidate();
	}

	public void setSelectedMaxValue(T value)
	{
		selMax = clamp(value.doubleValue(), min, max);
		if (selMax < selMin) selMin = selMax;
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toT(double v)
	{
		Number n;
		// Integer and Long round to the nearest whole number, so 2.5 becomes 3. Float narrows. Any
		// other type comes back as a Double.
		if (absMin instanceof Integer) n = (int) Math.round(v);
		else if (absMin instanceof Long) n = Math.round(v);
		else if (absMin instanceof Float) n = (float) v;
		else n = v;
		return (T) n;
	}

	private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

	/**
	 * The thumb radius is 12 dp, and the track is inset by it so that a thumb at either end stays
	 * inside the view.
	 */
	private float radius() { return 12 * density; }

	private float toX(double v)
	{
		float left = getPaddingLeft() + radius(), right = getWidth() - getPaddingRight() - radius();
		// Linear map from value to x. Example: width 300 px, no padding and density 1 give a track
		// from 12 to 288, so 50 on 0..100 lands at 12 + 0.5 × 276 = 150. An empty range puts every
		// value at the left end.
		return (float) (left + (max > min ? (v - min) / (max - min) : 0) * (right - left));
	}

	private double toValue(float x)
	{
		float left = getPaddingLeft() + radius(), right = getWidth() - getPaddingRight() - radius();
		double v = right > left ? min + (x - left) / (right - left) * (max - min) : min;
		// Rounding through toT makes an Integer bar snap to whole values while it is dragged.
		return toT(clamp(v, min, max)).doubleValue();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float dMin = Math.abs(x - toX(selMin)), dMax = Math.abs(x - toX(selMax));
			// The nearer thumb is taken. On a tie, a touch left of the min thumb takes min and any
			// other takes max, so two thumbs at the same spot split apart in the direction of the
			// drag.
			pressed = (dMin < dMax || (dMin == dMax && x < toX(selMin))) ? 1 : 2;
			// Stops a scrolling parent from taking over the drag.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Each thumb stops at the other one, so min <= max still holds.
			if (pressed == 1) selMin = Math.min(toValue(x), selMax);
			if (pressed == 2) selMax = Math.max(toValue(x), selMin);
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				pressed = 0;
				setPressed(false);
				// Listeners are told only when a thumb is let go, not on each move and not on
				// cancel.
				if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel keeps the values reached so far and reports nothing.
			pressed = 0;
			setPressed(false);
			break;
		}
		invalidate();
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With no width limit the bar asks for 200 dp; its height asks for 40 dp within the
		// parent's limits.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, resolveSize((int) (40 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cy = getHeight() / 2f, xMin = toX(selMin), xMax = toX(selMax);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.LTGRAY);
		// Drawing order: the grey full track first, then the selected part in blue on top, then
		// the thumbs, each lighter while it is held.
		canvas.drawLine(toX(min), cy, toX(max), cy, paint);
		paint.setColor(0xFF3399CC);
		canvas.drawLine(xMin, cy, xMax, cy, paint);
		paint.setColor(pressed == 1 ? 0xFF66BBEE : 0xFF1F6F99);
		canvas.drawCircle(xMin, cy, radius(), paint);
		paint.setColor(pressed == 2 ? 0xFF66BBEE : 0xFF1F6F99);
		canvas.drawCircle(xMax, cy, radius(), paint);
	}
}
