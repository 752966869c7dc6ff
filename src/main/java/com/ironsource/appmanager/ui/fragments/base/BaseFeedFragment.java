/*
 * Shared base for fragments that show a feed of apps in a RecyclerView grid, with optional header,
 * toolbar title tracking and scroll analytics. onViewCreated pulls the feed state from the host
 * activity, builds an AppSelectionAdapter and a GridLayoutManager whose span sizes come from the
 * adapter, and wires a scroll listener. Scrolling drives three things: a one-time "user scrolled"
 * report, prefetching of visible items when scrolling stops, and recomputing whether the title
 * should show, which is pushed to a parent fragment implementing TitleVisibilityListener. The
 * title flag and the scroll-reported flag survive recreation through the saved-instance Bundle.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.listing.AppListController;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.recycler.AppSelectionAdapter;
import com.ironsource.appmanager.recycler.SpacingItemDecoration;
import com.ironsource.appmanager.ui.views.SelectableAppView;
import com.ironsource.appmanager.utils.ViewUtils;

import java.util.List;

public abstract class BaseFeedFragment extends BaseAppFragment implements KeyProvider
{
	/**
	 * Implemented by a parent fragment to learn when the title starts or stops showing; it is only
	 * told about changes, not every recomputation.
	 */
	public static interface TitleVisibilityListener
	{
		void onTitleVisibilityChanged(boolean isVisible);
	}

	/**
	 * Bundle keys for the two flags saved in onSaveInstanceState and read back in
	 * onViewStateRestored.
	 */
	private static final String SAVED_STATE_TITLE_IS_VISIBLE = "com.ironsource.appmanager.SAVED_STATE_TITLE_IS_VISIBLE";

	private static final String SAVED_STATE_SCROLL_HAS_BEEN_REPORTED = "com.ironsource.appmanager.SAVED_STATE_SCROLL_HAS_BEEN_REPORTED";

	/**
	 * Whether or not the title is <b>visible</b>. Note that this is not the same as whether the view itself is visible
	 * - in the case of no title view, the fragment itself may be visible, while this field will be set to false.
	 */
	private boolean titleVisible = true;

	/**
	 * Set only when the parent fragment implements the interface, otherwise null and updates are
	 * not sent anywhere.
	 */
	private TitleVisibilityListener titleVisibilityListener;

	/**
	 * Assigned in bindViews, which the base onViewCreated calls before this class's onViewCreated
	 * body runs, so it is set by the time the adapter and layout manager are attached.
	 */
	protected RecyclerView recyclerView;

	/**
	 * This variable is used in order to determine when user has scrolled for the first time so the event "user
	 * scrolled" can be reported to the analytics.
	 */
	private boolean scrollReported;

	protected ProductFeedEngagementState feedDataSource;

	protected GridLayoutManager layoutManager;

	protected AppSelectionAdapter adapter;

	private View toolbarView;
	private View headerView;

	/**
	 * Grid column count from GridItemHelper, shared by the adapter, the layout manager and the
	 * scroll-to calls so they agree on row width.
	 */
	protected int columnCount;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_apps_feed;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The host activity must implement PostOobeHost; otherwise this cast throws.
		feedDataSource = ((PostOobeHost)getActivity()).getPostOobe();

		columnCount = GridItemHelper.getColumnCount(this);

		AppListController appList = AppHelpers.AppListControllerProvider.getAppListController();

		adapter = new AppSelectionAdapter(this, getAppDataList(), feedDataSource, getViewMode(), getHeaderView(), columnCount, appList);

		int spacePx = getResources().getDimensionPixelSize(R.dimen.spacing_small_half);
		recyclerView.addItemDecoration(new SpacingItemDecoration(spacePx));

		layoutManager = new GridLayoutManager(getActivity(), columnCount);
		// Span sizes are delegated to the adapter, which knows which positions (such as the
		// header) take more than one column.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(final int position)
			{
				return adapter.getSpanSize(position);
			}
		});

		// For each feed, the appUnitsConfig property is looked up in the app list controller and
		// the controller is asked to scroll the grid to that index.
		List<Feed> feedList = feedDataSource.getFeedData().getFeeds();
		for (int i = 0; i < feedList.size(); i++)
		{
			String feed = feedList.get(i).getProperties().get("appUnitsConfig");
			int indexOf = appList.indexOfApp(feed);
			appList.scrollTo(recyclerView, columnCount, indexOf);
		}

		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		titleVisibilityListener = (getParentFragment() instanceof TitleVisibilityListener)
				? (TitleVisibilityListener)getParentFragment()
				: null;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);

				// Only the first drag is reported; scrollReported is also restored from saved
				// state so a recreated fragment does not report again.
				if (!scrollReported && newState == RecyclerView.SCROLL_STATE_DRAGGING)
				{
					scrollReported = true;
					AnalyticsTracker.getInstance().reportUiEvent("user scrolled", null);
				}
				else if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					// When scrolling settles, items in view are prefetched with a 0.5 fraction
					// passed to GridItemHelper.
					GridItemHelper.prefetchVisibleItems(adapter, BaseFeedFragment.this.recyclerView, layoutManager, 0.5f, feedDataSource);
				}
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				BaseFeedFragment.this.onScrolled(recyclerView, dx, dy);
			}

		});
	}

	/**
	 * Horizontal-only movement (dy == 0) skips the title check, since only vertical scrolling
	 * moves the header.
	 */
	protected void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
		if (dy != 0)
		{
			updateTitleVisibility();
		}
	}

	@Override
	protected void bindViews(View parent)
	{
		super.bindViews(parent);

		recyclerView = (RecyclerView)parent.findViewById(getRecyclerViewId());
	}

	/**
	 * Override this method to return the recycler view's id
	 *
	 * @return The recycler view's id
	 */
	protected abstract int getRecyclerViewId();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVED_STATE_TITLE_IS_VISIBLE, titleVisible);
		outState.putBoolean(SAVED_STATE_SCROLL_HAS_BEEN_REPORTED, scrollReported);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// recover only if there is something to recover
		if (savedInstanceState != null)
		{
			// Overwrites the defaults only when there is a Bundle, so a fresh fragment keeps
			// titleVisible true and scrollReported false.
			titleVisible = savedInstanceState.getBoolean(SAVED_STATE_TITLE_IS_VISIBLE);

			scrollReported = savedInstanceState.getBoolean(SAVED_STATE_SCROLL_HAS_BEEN_REPORTED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only request code 1000 with RESULT_OK; the returned intent must then carry the
		// updated App under the extra key, which the adapter refreshes in place.
		if (resultCode == Activity.RESULT_OK &&
				requestCode == 1000)
		{
			App app = (App)data.getSerializableExtra("com.ironsource.appmanager.EXTRA_APP_DATA");
			adapter.refreshApp(app);
		}
	}

	/**
	 * @return Header view of recycler view
	 */
	protected abstract View getHeaderView();

	protected abstract View getToolbarView();

	protected abstract List<App> getAppDataList();

	public abstract void reloadContent();

	public abstract void onAppUpdated(App app, boolean added);

	protected abstract SelectableAppView.EViewMode getViewMode();

	/**
	 * @return whether or not the title is <b>visible</b> <em>and</em> the view itself is visible.
	 */
	public boolean isTitleVisible()
	{
		return titleVisible;
	}

	/**
	 * Returns false when the list is not shown, when the header or toolbar view cannot be found,
	 * or when the toolbar is hidden. Header and toolbar are cached once found. Otherwise the title
	 * shows when the visible height from ViewUtils.getVisibleHeight exceeds the header height
	 * minus the toolbar height; for a 300 px header and a 56 px toolbar the threshold is 244 px.
	 */
	private boolean computeTitleVisibility()
	{
		boolean showTitle = false;

		// ignore this if we're invisible
		if (recyclerView.isShown())
		{
			// lazily find views when we need to
			if (headerView == null)
			{
				headerView = recyclerView.findViewById(R.id.appsFeed_headerLayout);
				if (headerView == null)
				{
					return showTitle;
				}
			}
			if (toolbarView == null)
			{
				toolbarView = getToolbarView();
				if (toolbarView == null)
				{
					return showTitle;
				}
			}

			// ignore this if our toolbar (= title navbar) is invisible
			if (toolbarView.isShown())
			{
				int recyclerViewVisibleHeight = ViewUtils.getVisibleHeight(recyclerView, headerView);
				int headerHeightWithoutTitle = headerView.getHeight() - toolbarView.getHeight();
				showTitle = recyclerViewVisibleHeight > headerHeightWithoutTitle;
			}
		}
		return showTitle;
	}

	/**
	 * Stores the new value and notifies the listener only when the result differs from the current
	 * flag, so repeated scroll events with no change send nothing.
	 */
	protected void updateTitleVisibility()
	{
		boolean shallShowTitle = computeTitleVisibility();
		if (shallShowTitle != titleVisible)
		{
			titleVisible = shallShowTitle;
			if (titleVisibilityListener != null)
			{
				titleVisibilityListener.onTitleVisibilityChanged(shallShowTitle);
			}
		}
	}
}
