/*
 * Selectable app tile with a title, a checkbox and an optionally translucent background, which
 * passes attach, refresh and state updates on to a list of child AppViewCallback parts. The layout
 * constructor inflates the tile, finds its views, then runs onRefresh, which hooks the tile click
 * and defers touch-area growth and child refreshes to after layout. updateState binds an App, sets
 * check and background alpha, and rebinds the checkbox so a tap asks the AppStateListener whether
 * the toggle is allowed.
 */
package com.ironsource.appmanager.ui.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.listing.AppStateListener;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.utils.ViewUtils;

public class SelectableAppView extends FrameLayout implements AppViewCallback
{

	public enum EViewMode
	{
		MODE_APP_SELECTION,
		MODE_SUMMARY
	}

	private int animationDuration;
	private CheckBox checkBox;
	private boolean selected;
	private AppStateListener selectionHandler;
	private Iterable<AppViewCallback> children;
	private App appData;
	private TextView titleView;
	private Drawable background;
	private boolean translucentWhenUnselected;
	private View rootView;

	public SelectableAppView(int layoutResource, final Context context, final Iterable<AppViewCallback> children,
	                         final AppStateListener listener)
	{
		// Children and listener are assigned after the chained constructor but before attachView
		// and onRefresh, which both iterate the children.
		this(context, null);
		this.children = children;
		selectionHandler = listener;
		animationDuration = context.getResources().getInteger(R.integer.selectableAppView_animationDuration);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutResource, this);
		attachView(v);
		onRefresh();
	}

	public SelectableAppView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SelectableAppView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public App getAppData()
	{
		return appData;
	}

	@Override
	public void onRefresh()
	{
		// The background drawable is cached here because updateState changes its alpha later.
		background = rootView.getBackground();
        translucentWhenUnselected = getResources().getBoolean(R.bool.selectableAppView_translucentBackgroundWhenNotSelected);

		rootView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// A tap before updateState has bound an App is logged, not passed on.
				if (appData == null)
				{
					Logger.logException(new IllegalStateException("Appview not bound with AppData"));
				}
				else
				{
					selectionHandler.onAppChanged(appData);
				}
			}
		});

		// Posted so the checkbox has been laid out before its touch area is widened by the
		// tolerance dimension; children refresh in the same deferred step.
		this.post(new Runnable()
		{
			final float tolerance = getResources().getDimension(R.dimen.touchOffsetTolerance);

			@Override
			public void run()
			{
                ViewUtils.addTouchArea(checkBox,tolerance);
				for (final AppViewCallback child : children)
				{
					child.onRefresh();
				}
			}
		});
	}

	@Override
	public void attachView(final View root)
	{
		// Root and title are looked up on this view, while the checkbox is looked up on the
		// inflated root; every child then attaches to that same root.
		rootView = findViewById(R.id.selectableApp_rootView);
		titleView = (TextView)findViewById(R.id.selectableApp_titleTV);
        checkBox = (CheckBox)root.findViewById(R.id.selectableApp_selectedCB);
		for (final AppViewCallback child : children)
		{
			child.attachView(root);
		}
	}

	@Override
	public void updateState(final App appData, final boolean isSelected, final boolean animate)
	{
		this.appData = appData;
		this.selected = isSelected;
		titleView.setText(appData.getName());
		checkBox.setChecked(isSelected);

        // Alpha 225 marks unselected and 255 selected; selecting fades from 225 to 255,
        // unselecting the reverse. Alpha changes only when the translucent-when-unselected
        // resource is true.
        int currentAlpha = isSelected ? 225 : 255;
        int newAlpha = isSelected ? 255 : 225;

        if (!animate)
		{
            if (translucentWhenUnselected){
                background.setAlpha(newAlpha);
            }
		}
		else if (translucentWhenUnselected)
		{
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(background,
                    PropertyValuesHolder.ofInt("alpha", currentAlpha, newAlpha));
            animation.setDuration(animationDuration);
            animation.start();
		}

		checkBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Asks the listener to apply the opposite state; selected flips only when it
				// returns true, and the tile is redrawn with animation either way.
				if (selectionHandler.onAppAction(checkBox.getContext(), SelectableAppView.this.appData, !selected))
				{
					selected = !selected;
				}
				updateState(appData, selected, true);
			}
		});

		// Children receive the same app, selection and animate flag after this view has updated
		// itself.
		for (final AppViewCallback child : children)
		{
			child.updateState(appData, isSelected, animate);
		}
	}
}
