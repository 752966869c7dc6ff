/*
 * Drives a RecyclerView list with one header row at adapter position 0, followed by one row per
 * App from a list shared with the caller, so every adapter position is the list index plus one
 * (binding, change and remove notifications, sublists, span sizes). View types come from the
 * AppListController: getItemViewType maps an app's "appUnitsConfig" property to a type index, and
 * onCreateViewHolder maps that index back to a package key to build the view. In selection mode,
 * toggling an item reports the new state straight to the ProductFeedEngagementState. In summary
 * mode, deselecting goes through confirmRemoval, which may show a confirmation dialog before
 * removeApp drops the row and reports it deselected; onAppChanged opens an AppInfoDialogFragment
 * in both modes.
 */
package com.ironsource.appmanager.recycler;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.listing.AppListController;
import com.ironsource.appmanager.listing.AppStateListener;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.ui.appviews.IconBinder;
import com.ironsource.appmanager.ui.appviews.PermissionsBinder;
import com.ironsource.appmanager.ui.fragments.AppInfoDialogFragment;
import com.ironsource.appmanager.ui.fragments.base.ScrollableDialogFragment;
import com.ironsource.appmanager.ui.views.SelectableAppView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AppSelectionAdapter extends BaseAppAdapter {
    public class SelectableAppViewHolder extends RecyclerView.ViewHolder {
        /**
         * The same object as itemView, kept with its concrete type so bindApp can call updateState
         * without a cast.
         */
        private SelectableAppView appView;

        public SelectableAppViewHolder(SelectableAppView itemView) {
            super(itemView);
            this.appView = itemView;
        }

        public void bindApp(App app) {
            // The checked state comes from the App object itself, so rebinding a recycled view
            // always reflects the latest selection.
            appView.updateState(app, app.getSelected(), false);
        }
    }

    /**
     * Wraps the single headerView given to the constructor; onBindViewHolder never binds anything
     * into it.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Stored by reference in setApps, so removeApp's deletions also change the caller's list.
     */
    private List<App> apps;
    private Fragment fragment;
    private View headerView;
    /**
     * Receives every selection change together with the app's index in apps, not its adapter
     * position.
     */
    private ProductFeedEngagementState selectionListener;
    private SelectableAppView.EViewMode viewMode;
    /**
     * Span given to full-width rows: the header, and apps whose unit config the controller reports
     * as selected.
     */
    private final int spanSize;
    private AppListController appUnitsHelper;

    public AppSelectionAdapter(final Fragment fragment,
                               List<App> apps,
                               ProductFeedEngagementState selectionListener,
                               SelectableAppView.EViewMode viewMode,
                               View headerView,
                               int spanSize,
                               final AppListController appUnitsHelper) {
        this.fragment = fragment;
        this.headerView = headerView;
        this.viewMode = viewMode;
        this.setApps(apps);
        this.selectionListener = selectionListener;
        this.spanSize = spanSize;
        this.appUnitsHelper = appUnitsHelper;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        // Type 0 is what getItemViewType returns for the header position.
        if (viewType == 0) {
            result = new HeaderViewHolder(headerView);
        } else {
            SelectableAppView sv;
            // Reverses the mapping done in getItemViewType, turning the type index back into the
            // key the controller builds views from.
            final String appKey = appUnitsHelper.packageAt(viewType);
            if (viewMode == SelectableAppView.EViewMode.MODE_APP_SELECTION) {
                sv = appUnitsHelper.createAppView(appKey, fragment.getContext(), new AppStateListener() {
                    @Override
                    public boolean onAppAction(Context context, App app, boolean isSelected) {
                        // Passes the list index, not the adapter position. Returns true, while the
                        // summary listener returns false because its removal may still wait on a
                        // dialog.
                        selectionListener.setSelected(app, isSelected, apps.indexOf(app));
                        return true;
                    }

                    @Override
                    public void onAppChanged(App app) {
                        showAppDialog(app);
                    }
                });
            } else { // EViewMode.MODE_SUMMARY
                // Summary rows use a fixed layout with permission and icon binders instead of a
                // controller-built view.
                List<AppViewCallback> callbacks = new ArrayList<>();
                callbacks.add(new PermissionsBinder(fragment));
                callbacks.add(new IconBinder());
                sv = new SelectableAppView(R.layout.view_summary_selectable_app, fragment.getContext(), callbacks, new AppStateListener() {
                    @Override
                    public boolean onAppAction(Context context, App app, boolean isSelected) {
                        // Does not deselect directly; the outcome depends on the confirmation
                        // preference and the user's answer.
                        confirmRemoval(context, app);
                        return false;
                    }

                    @Override
                    public void onAppChanged(App app) {
                        showAppDialog(app);
                    }
                });
            }
            result = new SelectableAppViewHolder(sv);
        }
        return result;
    }

    private void showAppDialog(App app) {
        // The index is the list index, and is -1 if the app is no longer in apps.
        final ScrollableDialogFragment dialog = AppInfoDialogFragment.newInstance(app, apps.indexOf(app));
        // Targets the parent fragment with request code 1000, so the dialog's result is delivered
        // there rather than to this fragment.
        dialog.setTargetFragment(fragment.getParentFragment(), 1000);
        // The cast requires the hosting fragment to implement KeyProvider, or this throws
        // ClassCastException.
        dialog.showOrReplace(fragment.getActivity().getSupportFragmentManager(), (KeyProvider) fragment);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position 0 is always the header, app items are offset by one
        if (!isHeader(position)) {
            // The header shifts every app down by one, so adapter position 3 binds apps.get(2).
            App app = apps.get(position -1);
            if (holder instanceof SelectableAppViewHolder) {
                ((SelectableAppViewHolder) holder).bindApp(app);
                // Tags the row with its App so code holding only the view can recover which app it
                // shows.
                holder.itemView.setTag(app);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        if (isHeader(position)) {
            result = 0;
        } else {
            // The type depends on the app's own unit config; for example, position 1 looks up the
            // config of apps.get(0).
            String appUnitsConfig = apps.get(position - 1).getProperties().get("appUnitsConfig");
            result = appUnitsHelper.indexOfApp(appUnitsConfig);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still reports one item.
        return apps.size() + 1;
    }

    @Override
    public List<App> getSublist(int fromPosition, int toPosition) {
        // Converts inclusive adapter positions to list indices. For example, from 1 and to 4
        // become 0 and 3, giving subList(0, 4) with four apps; a header position of 0 clamps to
        // index 0.
        int fromPositionAfterHeaderConsideration = Math.max(0, fromPosition - 1);
        int toPositionAfterHeaderConsideration = Math.max(0, toPosition - 1);

        Logger.debug("fromPositionAfterHeaderConsideration: " + fromPositionAfterHeaderConsideration + ", toPositionAfterHeaderConsideration: " + toPositionAfterHeaderConsideration);
        List<App> result = new ArrayList<>();
        if (apps.size() == 0 || fromPositionAfterHeaderConsideration > toPositionAfterHeaderConsideration) { // error
            Logger.error("'from position' should not be larger than 'to position'");
            Logger.debug("returning empty subList");
        } else {
            // subList returns a view backed by apps, not a copy, so later changes to apps affect
            // it.
            result = apps.subList(fromPositionAfterHeaderConsideration, toPositionAfterHeaderConsideration + 1);
        }
        return result;
    }

    @Override
    public int getPosition(App app) {
        // Returns the list index, not the adapter position, and -1 when the app is absent.
        return apps.indexOf(app);
    }

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    public void refreshApp(App app) {
        int i = apps.indexOf(app);
        if (i != -1) {
            // Adds one to skip the header; an app that is not in the list triggers no refresh.
            notifyItemChanged(i + 1);
        }
    }

    public boolean isHeader(int position) {
        return (position == 0);
    }

    public int getSpanSize(int position) {
        if (isHeader(position)) {
            return spanSize;
        }
        // Summary rows never span more than one column, whatever their unit config.
        if (viewMode == SelectableAppView.EViewMode.MODE_SUMMARY) {
            return 1;
        }

        String appUnitsConfig = apps.get(position - 1).getProperties().get("appUnitsConfig");
        // Apps without a unit config, or with an unselected one, take a single span.
        return appUnitsConfig != null && appUnitsHelper.isSelected(appUnitsConfig) ? spanSize : 1;
    }

    private void removeApp(App app) {
        int index = apps.indexOf(app);
        if (index != -1) {
            apps.remove(index);
            // The notified position is index + 1 because of the header row.
            notifyItemRemoved(index + 1);
        } else {
            Logger.logException(new IllegalStateException("requested removeApp, but the AppData does not exist in the data list"));
        }

        // This also runs when the app was never found.
        selectionListener.setSelected(app, false, index);
    }

    private void confirmRemoval(Context context, final App app) {
        // Defaults to true, so the dialog is shown until the user ticks "don't show again".
        boolean shouldShowConfirmationDialog = Prefs.getInstance().getBoolean("com.ironsource.PREF_SHOW_CONFIRMATION_DIALOG_BEFORE_DESELECT_SUMMARY_ITEM", true);
        if (shouldShowConfirmationDialog) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the AlertDialog hosts the view.
            View dialogView = inflater.inflate(R.layout.dialog_message_with_checkbox, null);

            TextView message = (TextView) dialogView.findViewById(R.id.dialog_messageWithCheckbox_messageTV);
            final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_messageWithCheckbox_CB);

            // Substitutes the app's name into the localized message pattern.
            message.setText(MessageFormat.format(context.getString(R.string.appView_removeAppConfirmationDialog_message), app.getName()));
            checkBox.setText(R.string.appView_removeAppConfirmationDialog_dontShowAgain);

            AlertDialog.Builder removeConfirmationDialogBuilder = new AlertDialog.Builder(context);
            removeConfirmationDialogBuilder.setTitle(R.string.appView_removeAppConfirmationDialog_title);
            removeConfirmationDialogBuilder.setView(dialogView);

            removeConfirmationDialogBuilder.setNegativeButton(R.string.appView_removeAppConfirmationDialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel also saves the checkbox choice: ticking it stores false, so later
                    // removals go straight to removeApp without the dialog.
                    Prefs.getInstance().putBoolean("com.ironsource.PREF_SHOW_CONFIRMATION_DIALOG_BEFORE_DESELECT_SUMMARY_ITEM", !checkBox.isChecked());
                }
            });

            removeConfirmationDialogBuilder.setPositiveButton(R.string.appView_removeAppConfirmationDialog_approve, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Prefs.getInstance().putBoolean("com.ironsource.PREF_SHOW_CONFIRMATION_DIALOG_BEFORE_DESELECT_SUMMARY_ITEM", !checkBox.isChecked());
                    // The app is removed only after approval; cancelling leaves both the list and
                    // the selection unchanged.
                    removeApp(app);
                }
            });
            removeConfirmationDialogBuilder.show();
        } else {
            // The preference was turned off earlier, so removal happens at once.
            removeApp(app);
        }
    }
}
