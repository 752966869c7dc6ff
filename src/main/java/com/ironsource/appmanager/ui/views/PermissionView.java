/*
 * One permission row that inflates a layout into itself, holds its label TextView, and shows the
 * permission's label with its first letter upper-cased.
 */
package com.ironsource.appmanager.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;

import java.util.Locale;

public class PermissionView extends RelativeLayout
{

	private TextView labelView;

	public PermissionView(final Context context, int layoutResource)
	{
		super(context);
		// A resource id of 0 falls back to the default permission layout, which must contain the
		// label TextView id.
		int permissionLayoutRes = layoutResource == 0 ? R.layout.view_permission : layoutResource;
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(permissionLayoutRes, this);
		bindViews();

	}

	@SuppressLint("SetTextI18n")
	public void bindPermission(final PackageManager packageManager, final PermissionInfo permission)
	{
		// The label must be non-empty, since its first character is taken and upper-cased with the
		// default locale.
		final String label = permission.loadLabel(packageManager).toString();
		labelView.setText(label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1));
	}

	private void bindViews()
	{
		labelView = (TextView)findViewById(R.id.groupView_labelTV);
	}

}
