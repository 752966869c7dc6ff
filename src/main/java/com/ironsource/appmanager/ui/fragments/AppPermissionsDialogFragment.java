/*
 * Shows an app's icon, name and the permission groups it needs in a dialog. onViewCreated converts
 * the app's raw permissions into groups with PermissionGroup.getPermissionGroups and adds one view
 * per group through PermissionGroupView.addGroups. When no groups result, the dialog shows a no
 * access needed message and hides the container and the bottom divider.
 */
package com.ironsource.appmanager.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.object.PermissionGroup;
import com.ironsource.appmanager.ui.fragments.base.ScrollableDialogFragment;
import com.ironsource.appmanager.ui.views.PermissionGroupView;
import com.ironsource.appmanager.utils.ImageLoaderHelper;

import java.util.ArrayList;

public class AppPermissionsDialogFragment extends ScrollableDialogFragment {
	private static final String FRAGMENT_TAG = "com.ironsource.appmanager.AppPermissionsDialogFragment";

	/** An app's icon */
	private ImageView appIcon;

	/** An app's name */
	private TextView appName;

	/** permission container description text */
	private TextView description;

	/** Container for the app's permissions */
	private LinearLayout permissionsContainer;

	/** Bottom divider */
	private View bottomDivider;

	/**
	 * Create a new instance of a dialog displaying the given app's permissions.
	 * @param app An App data object
	 */
	public static AppPermissionsDialogFragment newInstance(App app) {
		AppPermissionsDialogFragment fragment = new AppPermissionsDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("com.ironsource.appmanager.ARG_APP_DATA", app);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);

		App app = getAppData();
		// Pixel size truncated from a float dimension and used for both sides of the icon.
		int size = (int) getResources().getDimension(R.dimen.appIconSizeForDownload);
		ImageLoaderHelper.displayImageResized(app.getAssetBundle().getIcon(), appIcon, size, size);
		appName.setText(app.getName());
		// Clears any existing rows so the groups are not added twice into the container.
		permissionsContainer.removeAllViews();
		ArrayList<PermissionGroup> permissions =
				PermissionGroup.getPermissionGroups(getActivity(), app.getPermissions());
		PermissionGroupView.addGroups(permissionsContainer, permissions);
		// An empty group list swaps the heading for the no access message instead of the needs
		// access heading.
		if (permissions.isEmpty()) {
			description.setText(getString(R.string.appPermissions_noAccessNeeded));
			permissionsContainer.setVisibility(View.GONE);
			bottomDivider.setVisibility(View.GONE);
		} else {
			description.setText(getResources().getString(R.string.appPermissions_needsAccessTo));
			permissionsContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View v = inflater.inflate(R.layout.fragment_app_permissions, container);

		// Hide the dialog title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

		return v;
	}

	private void bindViews(View view) {
		appIcon = (ImageView) view.findViewById(R.id.permissionsDialog_appIconIV);
		appName = (TextView) view.findViewById(R.id.permissionsDialog_appNameTV);
		description = (TextView) view.findViewById(R.id.permissionsDialog_descriptionTV);
		permissionsContainer = (LinearLayout) view.findViewById(R.id.permissionsDialog_permissionsContainer);
		bottomDivider = view.findViewById(R.id.permissionsDialog_bottomDivider);
	}

	@Override
	protected String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public String getKey() {
		return "app permissions dialog";
	}
}
