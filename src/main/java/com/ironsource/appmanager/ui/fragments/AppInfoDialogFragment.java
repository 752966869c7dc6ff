/*
 * Shows one app's details in a dialog: icon, name, a category and publisher line, rating, install
 * count, an expandable description, a screenshot strip, an optional add button and a privacy
 * policy link. newInstance stores the app and its index in the arguments, onCreateView inflates
 * the layout without a title, and onViewCreated binds the views and fills them from the app. The
 * add button marks the app selected in the host activity's engagement state and returns the app to
 * the target fragment before dismissing. That click needs an activity implementing PostOobeHost
 * and a target fragment set by the caller.
 */
package com.ironsource.appmanager.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AssetBundle;
import com.ironsource.apeapi.model.Category;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.recycler.DividerItemDecoration;
import com.ironsource.appmanager.recycler.ScreenshotAdapter;
import com.ironsource.appmanager.ui.activities.URLDisplayActivity;
import com.ironsource.appmanager.ui.fragments.base.ScrollableDialogFragment;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.utils.ViewUtils;

public class AppInfoDialogFragment extends ScrollableDialogFragment {
	/**
	 * Key for the app's position; getAppIndex reads it back with -1 when absent.
	 */
	private static final String ARG_APP_INDEX = "com.ironsource.appmanager.ARG_APP_INDEX";
	private static final String FRAGMENT_TAG = "com.ironsource.appmanager.AppInfoDialogFragment";

	/** App icon */
	private ImageView appIcon;

	/** App name */
	private TextView appName;

	/** App category and publisher data */
	private TextView categoryAndPublisher;

	/** App description */
	private TextView description;

	/** Summarized description */
	private TextView summary;

	/** Indicates whether there is more text if we press read more */
	private TextView readMore;

	/** App rating text */
	private TextView ratingText;
	
	/** App install count */
	private TextView installCount;
	
	/** App rating stars */
	private RatingBar ratingBar;
	
	/** the recycler view that shows the screenshots */
	private RecyclerView recyclerView;
	
	private Button addButton;

	private TextView privacyPolicy;
	
	/**
	 * Create a new instance of {@link AppInfoDialogFragment}.
	 * @param app the data for this dialog's {@link App}. If app is selected, the add button is not visible.
	 * @param appIndex This app's index.
	 */
	public static AppInfoDialogFragment newInstance(App app, int appIndex) {
		AppInfoDialogFragment fragment = new AppInfoDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("com.ironsource.appmanager.ARG_APP_DATA", app);
		args.putInt(ARG_APP_INDEX, appIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);

		final App app = getAppData();
		final int appIndex = getAppIndex();
		AssetBundle assets = app.getAssetBundle();
		// getDimension returns pixels as a float; the cast truncates it, and the same value is
		// used for width and height.
		int appSize = (int) getContext().getResources().getDimension(R.dimen.appIconSizeForDownload);
		ImageLoaderHelper.displayImageResized(assets.getIcon(), appIcon, appSize, appSize);
		// The separator is added only when both parts exist, so category "Games" and publisher
		// "Studio" give "Games | Studio", publisher alone gives "Studio", and neither gives an
		// empty line.
		StringBuilder categoryAndPublisherBuilder = new StringBuilder();
		Category category = app.getCategory();
		if (category != null && !TextUtils.isEmpty(category.getName())) {
			categoryAndPublisherBuilder.append(category.getName());
		}
		String publisher = app.getPublisher();
		if (!TextUtils.isEmpty(publisher)) {
			if (categoryAndPublisherBuilder.length() != 0) {
				categoryAndPublisherBuilder.append(" | ");
			}
			categoryAndPublisherBuilder.append(publisher);
		}
		String categoryPublisher = categoryAndPublisherBuilder.toString();
		appName.setText(app.getName());
		categoryAndPublisher.setText(categoryPublisher);
		installCount.setText(app.getInstallCount());
		ratingBar.setRating(app.getRating());
		// The numeric rating is shown as text too, e.g. 4.5f becomes "4.5".
		ratingText.setText(String.valueOf(app.getRating()));
		String descriptionStr = app.getDescription();
		// A missing description is logged with the product id and replaced by an empty string so
		// Html.fromHtml still gets a value.
		if (descriptionStr == null) {
			Logger.logException(new IllegalArgumentException("appDescription is null for package "+
					app.getProductId()));
			descriptionStr = "";
		}
		final Spanned spanned = Html.fromHtml(descriptionStr);
		summary.setText(spanned);
		// Line count is only known after layout and is read before setMaxLines(2), so it reflects
		// the full text; a summary over two lines copies the full text into description and
		// enables the read more toggle.
		summary.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (summary.getLineCount() > 2) {
					description.setText(spanned);
					readMore.setVisibility(View.VISIBLE);
					readMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The toggle swaps which of the two views is visible and relabels the
							// link to match the new state.
							if (description.getVisibility() == View.VISIBLE) {
								description.setVisibility(View.GONE);
								summary.setVisibility(View.VISIBLE);
								updateReadMoreLabel(false);
							} else {
								description.setVisibility(View.VISIBLE);
								summary.setVisibility(View.GONE);
								updateReadMoreLabel(true);
							}
						}
					});
				} else {
					readMore.setVisibility(View.GONE);
				}
				summary.setMaxLines(2);
				// Removes this listener after its first run so later layouts do not redo the
				// setup.
				description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// setup screenshots
		if (!assets.getScreenshots().isEmpty()) {
			ScreenshotAdapter adapter = new ScreenshotAdapter(assets.getScreenshots(), R.color.grey_bright_1);
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager =
					new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			recyclerView.setLayoutManager(layoutManager);
			int spaceWidth = (int) getResources().getDimension(R.dimen.appInfo_screenshotsDividerSpacing);
			recyclerView.addItemDecoration(new DividerItemDecoration(spaceWidth, 0, 0));
		}
		
		// add button
		if (!app.getSelected()) {
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Casting the activity fails with ClassCastException unless it implements
					// PostOobeHost; the item found by product id is marked selected together with
					// the app index.
					ProductFeedEngagementState postOobe = ((PostOobeHost) getActivity()).getPostOobe();
					postOobe.setSelected(postOobe.findItem(app.getProductId()), true, appIndex);
					AnalyticsTracker.getInstance()
							.reportUiEvent("app info - add it button - clicked", null);
					// The app is returned under EXTRA_APP_DATA with RESULT_OK, which the feed
					// fragments read when the request code matches theirs.
					getTargetFragment().onActivityResult(getTargetRequestCode(),
							Activity.RESULT_OK,
							new Intent().putExtra("com.ironsource.appmanager.EXTRA_APP_DATA", app));
					dismiss();
				}
			});
		}

		final String privacyUrl = app.getPrivacyPolicy();
		if (!TextUtils.isEmpty(privacyUrl)) {
			((View) privacyPolicy.getParent()).post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						ViewUtils.addTouchArea(privacyPolicy,
								getResources().getDimension(R.dimen.touchOffsetTolerance));
					}
				}
			});
			privacyPolicy.setVisibility(View.VISIBLE);
			// OR keeps the existing paint flags and adds the underline.
			privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			privacyPolicy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTracker.getInstance()
							.reportUiEvent("privacy policy - clicked", null);
					// Opens the policy URL in URLDisplayActivity, passing a screen name with it.
					Intent intent = new Intent(getActivity(), URLDisplayActivity.class);
					intent.putExtra("com.ironsource.appmanager.EXTRA_URL", privacyUrl);
					intent.putExtra("com.ironsource.appmanager.EXTRA_SCREEN", "3rd party app privacy policy");
					getActivity().startActivity(intent);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_app_info, container);
		// The title feature is removed here because requestFeature must precede the dialog's
		// content being set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

		// Phones get the dialog at least as wide as the screen; tablets keep the layout's own
		// width.
		if (!getActivity().getResources().getBoolean(R.bool.is_device_tablet)) {
			// For non-tablets set min. width to the screen width
			v.setMinimumWidth(ScreenUtils.getScreenWidth(getActivity()));
		}

		return v;
	}

	/**
	 * true shows the read less label, false the read more label.
	 */
	private void updateReadMoreLabel(boolean isExpanded) {
		if (isExpanded) {
			readMore.setText(getString(R.string.appInfoDialogFragment_readLess));
		} else {
			readMore.setText(getString(R.string.appInfoDialogFragment_readMore));
		}
	}

	private void bindViews(View view) {
		appIcon = (ImageView) view.findViewById(R.id.fragmentAppInfo_appIconIV);
		appName = (TextView) view.findViewById(R.id.fragmentAppInfo_appNameTV);
		categoryAndPublisher = (TextView) view.findViewById(R.id.fragmentAppInfo_categoryAndPublisherTV);
		description = (TextView) view.findViewById(R.id.fragmentAppInfo_description);
		summary = (TextView) view.findViewById(R.id.fragmentAppInfo_summary);
		readMore = (TextView) view.findViewById(R.id.fragmentAppInfo_readMore);
		ratingText = (TextView) view.findViewById(R.id.fragmentAppInfo_ratingTV);
		installCount = (TextView) view.findViewById(R.id.fragmentAppInfo_installCountTV);
		ratingBar = (RatingBar) view.findViewById(R.id.fragmentAppInfo_ratingBar);
		recyclerView = (RecyclerView) view.findViewById(R.id.fragmentAppInfo_recyclerView);
		addButton = (Button) view.findViewById(R.id.fragmentAppInfo_addButton);
		privacyPolicy = (TextView) view.findViewById(R.id.fragmentAppInfo_privacyPolicyTV);
	}

	private int getAppIndex() {
		Bundle arguments = getArguments();
		return arguments.getInt(ARG_APP_INDEX, -1);
	}

	@Override
	protected String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public String getKey() {
		return "app info dialog";
	}
}
