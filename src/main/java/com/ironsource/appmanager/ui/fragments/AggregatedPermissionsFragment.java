/*
 * Dialog fragment listing the combined permissions of one or more apps, with a row of their icons
 * and an optional disclaimer. A factory stores the app list and disclaimer flag in the arguments
 * bundle, and onCreateView reads them back. It merges every app's permissions into a deduplicated
 * set, groups them, and either fills the list or shows a no-access message. Icons are laid out
 * once the container has a measured width, with a remaining-count label added when not all of them
 * fit. Accept and close are routed to handlers inherited from the permissions dialog base class.
 */
package com.ironsource.appmanager.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.object.PermissionGroup;
import com.ironsource.appmanager.ui.fragments.base.PermissionsDialogFragment;
import com.ironsource.appmanager.ui.views.PermissionGroupView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The view fields are bound in onCreateView, so they are null until it runs.
 */
public class AggregatedPermissionsFragment extends PermissionsDialogFragment {
    private TextView moreIconsText;
    private LinearLayout permissionsLinearLayout;
    private TextView requiredPermissionsText;
    private LinearLayout appIconsContainer;
    private LinearLayout appIcons;
    private ImageView closeIcon;
    private Button acceptButton;
    private View topDivider;
    private TextView explanationText;
    private ScrollView scrollView;
    /**
     * A plain grey colour shown in each icon slot; one instance is shared by all the icons.
     */
    private Drawable placeholderDrawable;

    /**
     * An ArrayList is taken because putSerializable needs a Serializable type, which List is not;
     * onCreateView casts the value back to List.
     */
    public static AggregatedPermissionsFragment newInstance(
            ArrayList<App> apps, boolean shouldShowDisclaimer) {

        AggregatedPermissionsFragment aggregatedPermissionsFragment = new AggregatedPermissionsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("com.ironsource.appmanager.EXTRA_APPS_LIST", apps);
        arguments.putBoolean("com.ironsource.appmanager.EXTRA_SHOW_DISCLAIMER", shouldShowDisclaimer);

        aggregatedPermissionsFragment.setArguments(arguments);
        return aggregatedPermissionsFragment;
    }

    @Override
    public String getKey() {
        return "permissions dialog - aggregated";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing container as the root makes the two-argument inflate attach the inflated layout
        // to it when it is non-null.
        View layout = inflater.inflate(R.layout.fragment_aggregated_permissions, container);

        // Must run before any of the view fields are used below.
        bindViews(layout);

        placeholderDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),
            R.color.grey_bright_1));

        final List<App> apps = (List<App>) getArguments().getSerializable("com.ironsource.appmanager.EXTRA_APPS_LIST");
        if (apps == null) {
            // A missing list is logged and the dialog dismissed, but a view is still returned
            // because onCreateView must return one.
            Logger.logException(new IllegalStateException());
            dismiss();
            return layout;
        }

        List<PermissionGroup> permissionGroups = collectPermissions(apps);
        // With no permissions at all, a no-access message replaces the list. The divider is made
        // INVISIBLE, which keeps its space, while the scroll view is made GONE, which removes it.
        if (permissionGroups.isEmpty()) {
            requiredPermissionsText.setText(getString(R.string.appPermissions_noAccessNeeded));
            topDivider.setVisibility(View.INVISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            PermissionGroupView.addGroups(permissionsLinearLayout, permissionGroups);
            // Plural wording is used for several apps and singular wording for exactly one.
            if (apps.size() > 1) {
                requiredPermissionsText.setText(getString(R.string.aggregatedPermissions_needAccessTo));
            } else {
                requiredPermissionsText.setText(getString(R.string.appPermissions_needsAccessTo));
            }
        }

        // Show the disclaimer only when requested
        boolean shouldShowDisclaimer = getArguments().getBoolean("com.ironsource.appmanager.EXTRA_SHOW_DISCLAIMER");
        // A missing flag reads as false, which hides the disclaimer.
        int visibility = shouldShowDisclaimer ? View.VISIBLE : View.GONE;
        explanationText.setVisibility(visibility);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPermissionsConfirmed(apps, apps);
            }
        });

        // Widths are zero before layout, so counting the icons that fit waits for the first global
        // layout pass.
        final ViewTreeObserver viewTreeObserver = appIconsContainer.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the icon row build only once; later
                        // layout passes would otherwise add duplicate icons.
                        appIconsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(
                            this);
                        int width = appIconsContainer.getWidth();
                        int iconWidth = (int) getResources().getDimension(
                            R.dimen.aggregatePermissionsDialog_iconWidth);
                        int endMargin = (int) getResources().getDimension(
                            R.dimen.aggregatePermissionsDialog_endMargin);
                        // Each icon takes its width plus its end margin; for example, a width of
                        // 300 px, icon 40 and margin 8 gives 300 / 48 = 6 slots.
                        int numberOfIconsThatCanFit = width / (iconWidth + endMargin);
                        Context context = getContext();
                        // If every app fits, all icons are added and the count label stays hidden.
                        if (numberOfIconsThatCanFit >= apps.size()) {
                            for (App app : apps) {
                                addAppIcon(context, iconWidth, endMargin, app.getAssetBundle()
                                    .getIcon());
                            }
                            return;
                        }
                        // Only reached when some apps do not fit, so the remaining-count label
                        // becomes visible.
                        moreIconsText.setVisibility(View.VISIBLE);

                        // Measure the remaining-count label to leave room for it
                        moreIconsText.measure(appIconsContainer.getWidth(),
                            appIconsContainer.getHeight());
                        // Continuing the example with a 60 px label and 10 apps gives (300 - 60) /
                        // 48 = 5 icons, for the apps at indexes 0 to 4.
                        int iconsNumber = (width - moreIconsText.getMeasuredWidth()) / (
                            iconWidth + endMargin);
                        for (int i = 0; i < iconsNumber; i++) {
                            App app = apps.get(i);
                            addAppIcon(context, iconWidth, endMargin, app.getAssetBundle()
                                .getIcon());
                        }
                        // The label's count is the number of apps left out, 10 - 5 = 5 in the
                        // example, filled into the string's placeholder by MessageFormat.
                        moreIconsText.setText(MessageFormat.format(
                            getString(R.string.aggregatedPermissions_remainingAppIcons),
                            apps.size() - iconsNumber));
                    }
                });
        }

        return layout;
    }

    /**
     * Each icon is a square of iconWidth with endMargin after it, appended to the icon row in call
     * order, so the icons appear in list order.
     */
    private void addAppIcon(Context context, int iconWidth, int endMargin, String src) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconWidth,
            iconWidth);
        iconLayoutParams.setMarginEnd(endMargin);
        imageView.setLayoutParams(iconLayoutParams);
        // The placeholder is set before the load call, so the slot shows something before any
        // image arrives.
        imageView.setImageDrawable(placeholderDrawable);
        // The download size comes from a separate dimension from iconWidth, so the fetched image
        // size is independent of the on-screen size.
        int appIconSizeForDownload = (int) getResources().getDimension(
            R.dimen.appIconSizeForDownload);
        ImageLoaderHelper.displayImageResized(src,
            imageView,
            appIconSizeForDownload,
            appIconSizeForDownload);
        appIcons.addView(imageView);
    }

    private void bindViews(View layout) {
        permissionsLinearLayout = layout.findViewById(
            R.id.aggregatedPermissions_permissionsLinearLayout);
        appIconsContainer = layout.findViewById(R.id.aggregatedPermissions_appIconsContainer);
        appIcons = layout.findViewById(R.id.aggregatedPermissions_appIcons);
        scrollView = layout.findViewById(R.id.aggregatedPermissions_scrollView);
        moreIconsText = layout.findViewById(R.id.aggregatedPermissions_numOfIconsMore);
        requiredPermissionsText = layout.findViewById(
            R.id.aggregatedPermissions_requiredPermissionsText);
        closeIcon = layout.findViewById(R.id.dialog_closeIV);
        acceptButton = layout.findViewById(R.id.aggregatedPermissions_acceptButton);
        topDivider = layout.findViewById(R.id.aggregatedPermissions_topDivider);
        explanationText = layout.findViewById(R.id.aggregatedPermissions_explanation);
    }

    private List<PermissionGroup> collectPermissions(List<App> apps) {
        // A set merges permissions shared by several apps so that each one is grouped only once;
        // apps with a null permissions array are skipped.
        Set<String> toGetPermissionsFor = new HashSet<>();
        for (App app : apps) {
            String[] permissions = app.getPermissions();
            if (permissions != null) {
                toGetPermissionsFor.addAll(Arrays.asList(permissions));
            }
        }
        return PermissionGroup.getPermissionGroups(getContext(),
            toGetPermissionsFor.toArray(new String[toGetPermissionsFor.size()]));
    }
}
