/*
 * Expandable row showing one permission group's name with a child row per permission, toggled by
 * tapping the header or any child row. A static addGroups builds one of these per PermissionGroup
 * and appends it to a parent. Construction inflates the group layout into this view, finds the
 * name, container and arrow, and hooks the header click; bindGroup then fills the text and rows.
 * An arrow rotated to 180 degrees marks the expanded state.
 */
package com.ironsource.appmanager.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.object.PermissionGroup;
import com.ironsource.appmanager.utils.ViewUtils;

import java.util.List;
import java.util.Locale;

public class PermissionGroupView extends LinearLayout
{

	private int groupLayoutRes;
	private int permissionLayoutRes;
	private View expandArrow;
	private LinearLayout permissionsContainer;
	private TextView nameView;

	public PermissionGroupView(final Context context)
	{
		this(context, 0, 0);
	}

	public PermissionGroupView(final Context context, int groupLayoutResource, int permissionLayoutResource)
	{
		super(context);
		// A resource id of 0 selects the default group and permission layouts; the permission
		// layout id is passed on to every PermissionView.
		groupLayoutRes = groupLayoutResource == 0 ? R.layout.view_permission_group : groupLayoutResource;
		permissionLayoutRes = permissionLayoutResource == 0 ? R.layout.view_permission : permissionLayoutResource;

		inflateLayout();
		bindViews();
		// The header container must exist in whichever group layout is used, or this lookup
		// returns null.
		findViewById(R.id.permissionsGroupView_groupHeaderContainer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				toggleExpanded();
			}
		});
	}

	@SuppressLint("SetTextI18n")
	public void bindGroup(final PackageManager packageManager, final PermissionGroup permissionGroup, final boolean isExpanded)
	{
		final CharSequence description = permissionGroup.getGroup().loadDescription(packageManager);
		// Prefers the group's description and falls back to its label; the text must be non-empty
		// because its first character is upper-cased with the default locale.
		final String label = (description != null ? description : permissionGroup.getGroup().loadLabel(packageManager)).toString();
		nameView.setText(label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1));
		// Old rows are removed so binding again replaces rather than appends.
		permissionsContainer.removeAllViews();
		for (final PermissionInfo permission : permissionGroup.getPermissions())
		{
			final PermissionView permissionView = new PermissionView(getContext(), permissionLayoutRes);
			permissionView.bindPermission(packageManager, permission);
			permissionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					toggleExpanded();
				}
			});
			permissionsContainer.addView(permissionView);
		}
		// Only expands; when false the container keeps the visibility set in the layout.
		if (isExpanded)
		{
			permissionsContainer.setVisibility(VISIBLE);
			expandArrow.setRotation(180);
		}
	}

	public static void addGroups(final ViewGroup parent, final List<PermissionGroup> groups)
	{
		addGroups(parent, groups, 0, 0, false);
	}

	public static void addGroups(final ViewGroup parent, final List<PermissionGroup> groups, int groupLayoutResource, int permissionLayoutResource, boolean isExpand)
	{
		final Context context = parent.getContext();
		for (final PermissionGroup group : groups)
		{
			final PermissionGroupView groupView = new PermissionGroupView(context, groupLayoutResource, permissionLayoutResource);
			groupView.bindGroup(context.getPackageManager(), group, isExpand);
			parent.addView(groupView);
		}
	}

	/**
	 * Uses the container's current visibility as the expanded state. A boolean resource chooses
	 * between ViewUtils animation and an instant visibility change; the arrow animates either way,
	 * and each toggle sends a collapsed or expanded analytics event.
	 */
	private void toggleExpanded()
	{
		boolean animateExpendAndCollapse = getResources().getBoolean(R.bool.permissionGroupView_animateExpendAndCollapseEnabled);
		if (permissionsContainer.getVisibility() == VISIBLE)
		{
			if (animateExpendAndCollapse)
			{
				ViewUtils.collapse(permissionsContainer);
			}
			else
			{
				permissionsContainer.setVisibility(GONE);
			}
			expandArrow.animate().rotation(0).start();
			AnalyticsTracker.getInstance().reportUiEvent("permission - collapsed", null);
		}
		else
		{
			if (animateExpendAndCollapse)
			{
				ViewUtils.expand(permissionsContainer);
			}
			else
			{
				permissionsContainer.setVisibility(VISIBLE);
			}
			expandArrow.animate().rotation(180).start();
			AnalyticsTracker.getInstance().reportUiEvent("permission - expanded", null);
		}
	}

	private void inflateLayout()
	{
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent so bindViews can find the layout's children.
		inflater.inflate(groupLayoutRes, this);
	}

	private void bindViews()
	{
		nameView = (TextView)findViewById(R.id.permissionsGroupView_nameTV);
		permissionsContainer = (LinearLayout)findViewById(R.id.permissionsGroupView_permissionsContainer);
		expandArrow = findViewById(R.id.permissionsGroupView_expandArrowView);
	}

}
