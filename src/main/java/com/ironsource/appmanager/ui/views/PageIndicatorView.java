/*
 * Row of dot images marking pages, one ImageView per page, with the current page drawn full and
 * the others empty. setNumPages builds the dots and must be called before setCurrentPage, which
 * otherwise finds no list. Spacing between dots comes from a dimension resource read at
 * construction.
 */
package com.ironsource.appmanager.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ironsource.appcloud.oobe.intex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple view that shows, for each page, its
 * 'position' and whether it's the current or not.
 */
public class PageIndicatorView extends LinearLayout
{
	private int indicatorSpacing;
	private List<ImageView> pageIndicators;
	
	public PageIndicatorView(final Context context)
	{
		super(context);
		readAttributes(null, 0);
	}

	public PageIndicatorView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public PageIndicatorView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}
	
	public void setNumPages(final int numPages)
	{
		// Each dot gets a right margin equal to indicatorSpacing; the dots start with no image
		// until setCurrentPage assigns one.
		pageIndicators = new ArrayList<ImageView>();
		for (int i = 0; i < numPages; i++)
		{
			final ImageView imageIndicator = new ImageView(getContext());
			pageIndicators.add(imageIndicator);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = indicatorSpacing;
			imageIndicator.setLayoutParams(params);
			addView(imageIndicator);
		}
	}

	/**
	 * With four pages and position 2, the third dot becomes full and the other three empty; a
	 * position outside 0 to size-1 leaves every dot empty.
	 */
	public void setCurrentPage(final int position)
	{
		for (int i = 0; i < pageIndicators.size(); i++)
		{
			ImageView pageIndicator = pageIndicators.get(i);
			final boolean isCurrentPage = i == position;
			if (isCurrentPage)
			{
				pageIndicator.setImageResource(R.drawable.page_indicator_full);
			}
			else
			{
				pageIndicator.setImageResource(R.drawable.page_indicator_empty);
			}
		}
	}

	private void readAttributes(final AttributeSet attrs, final int defStyle)
	{
		// Skipped in the layout editor, where resource lookups may fail; spacing then stays 0.
		if (!isInEditMode())
		{
			indicatorSpacing = (int) getContext().getResources().getDimension(R.dimen.spacing_tiny);
		}
	}
}
