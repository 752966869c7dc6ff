/*
 * ScrollView that forwards every scroll position change, after the normal ScrollView handling, to
 * at most one registered listener along with the new and old coordinates.
 */
package com.ironsource.appmanager.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * This class is a custom scrollview that implements actions from
 * onScrollChanged and permits listening to scroll events.
 */
public class ObservableScrollView extends ScrollView
{
	public interface OnScrollChangedListener
	{
		public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY);
	}

	private OnScrollChangedListener scrollListener = null;

	public ObservableScrollView(final Context context)
	{
		super(context);
	}

	public ObservableScrollView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ObservableScrollView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; passing null stops forwarding.
	 */
	public void setScrollViewListener(final OnScrollChangedListener listener)
	{
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY)
	{
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollListener != null)
		{
			scrollListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
