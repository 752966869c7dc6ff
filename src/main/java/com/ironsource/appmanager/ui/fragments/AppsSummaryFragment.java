/*
 * Recaps the apps the user has selected across all feeds, taken from the data source's selected
 * items. Each time the list is read, the empty layout or the recycler view is shown depending on
 * whether anything is selected. A custom item animator re-checks the title's visibility after
 * every item animation, and results from the info dialog reload the selection.
 */
package com.ironsource.appmanager.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.ui.views.SelectableAppView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is designed to act as a recap for the user's multi-selected any choice.<br>
 * It displays the {@link App} items for all the selected choice from all the feeds.<br>
 */
public class AppsSummaryFragment extends com.ironsource.appmanager.ui.fragments.base.BaseFeedFragment {
	private View headerLayout;
	private View emptyLayout;

	public static AppsSummaryFragment newInstance() {
		return new AppsSummaryFragment();
	}

	@Override
	public String getKey() {
		return "summary";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK with request code 1000 the whole selection is reloaded, since the added app
		// may be new to this list.
		if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
			adapter.setApps(getAppDataList());
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView.setItemAnimator(new DefaultItemAnimator() {
			// Re-check the title visibility as the item animations progress
			@Override
			public void onAnimationFinished(RecyclerView.ViewHolder holder) {
				super.onAnimationFinished(holder);
				updateTitleVisibility();
			}
		});
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		
		headerLayout = view.findViewById(R.id.appsFeed_headerLayout);
		emptyLayout = view.findViewById(R.id.appsSummary_emptyLayout);
	}

	@Override
	protected View getToolbarView() {
		return (getView() != null ? getView().findViewById(R.id.appsFeed_feedNameTV) : null);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_apps_summary;
	}
	
	@Override
	public void reloadContent() {
		// no-op
	}
	
	@Override
	protected int getRecyclerViewId() {
		return R.id.appsSummary_appsRV;
	}
	
	@Override
	protected List<App> getAppDataList() {
		// Reading the list also updates the empty state as a side effect.
		ArrayList<App> selectedList = feedDataSource.getSelectedItems();
		updateEmptyState(selectedList);
		return selectedList;
	}
	
	@Override
	protected View getHeaderView() {
		ViewGroup parent = (ViewGroup) headerLayout.getParent();
		parent.removeView(headerLayout);
		return headerLayout;
	}
	
	@Override
	public void onAppUpdated(App updatedApp, boolean notifyAllAppsChanged) {
		// With notifyAllAppsChanged only the empty state is rechecked against the adapter's
		// current apps; otherwise the selection is reloaded and the adapter fully refreshed.
		if (notifyAllAppsChanged) {
			updateEmptyState(adapter.getApps());
		} else {
			List<App> selectedItems = getAppDataList();
			adapter.setApps(selectedItems);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public SelectableAppView.EViewMode getViewMode() {
		return SelectableAppView.EViewMode.MODE_SUMMARY;
	}
	
	private void updateEmptyState(List<App> selectedItems) {
		// Zero selected apps shows the empty layout and hides the list; any other count does the
		// reverse.
		boolean noAppsToShow = selectedItems.size() == 0;
		if (noAppsToShow) {
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}
}
