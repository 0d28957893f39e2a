package com.raldetra.quoda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A fast-scroll thumb beside the CodeView. It shows where the view is scrolled to, and dragging
 * it scrolls the view. State 0 is idle: the thumb is hidden and touches pass through.
 */
public class ScrollerWidget extends View {
	private CodeView mCodeView;
	private int mState = 0;
	private Paint mThumbPaint = new Paint();

	public ScrollerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThumbPaint.setColor(0x80808080);
	}

	public void linkCodeView(CodeView cv) {
		if (cv != null) {
			mCodeView = cv;
			mCodeView.addOnScrollChangedListener(new OnScrollChangedListener() {
				@Override
				public void onScrollChanged(int l, int t, int oldl, int oldt) {
					setState(1);
				}
			});
		}
	}

	public void setState(int state) {
		mState = state;
		invalidate();
	}

	/** The height the CodeView can scroll through, or 0 when it all fits. */
	private int getScrollRange() {
		Layout layout = mCodeView.getLayout();
		if (layout == null) {
			return 0;
		}
		int range = layout.getHeight() + mCodeView.getTotalPaddingTop() + mCodeView.getTotalPaddingBottom() - mCodeView.getHeight();
		return range > 0 ? range : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mState == 0 || mCodeView == null || getScrollRange() == 0) {
			return;
		}
		int range = getScrollRange();
		int height = getHeight();
		int thumbHeight = Math.max(height * mCodeView.getHeight() / (range + mCodeView.getHeight()), Utils.dpAsPixels(32));
		int top = (int) ((long) (height - thumbHeight) * Math.min(mCodeView.getScrollY(), range) / range);
		canvas.drawRect(0, top, getWidth(), top + thumbHeight, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == 0 || mCodeView == null || getScrollRange() == 0 || getHeight() == 0) {
			return false;
		}
		float y = Math.max(0, Math.min(event.getY(), getHeight()));
		mCodeView.scrollTo(mCodeView.getScrollX(), (int) (getScrollRange() * y / getHeight()));
		return true;
	}
}
