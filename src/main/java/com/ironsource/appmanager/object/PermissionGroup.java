/*
 * Groups a list of permission names under the permission groups the PackageManager knows, for
 * display. getPermissionGroups builds one empty PermissionGroup per system group, looks up each
 * requested name and appends it to the group whose name matches, or else to a synthetic "others"
 * group. Names with no label of their own or that cannot be found are dropped. Only non-empty
 * groups are returned, with the "others" group last when it has entries.
 */
package com.ironsource.appmanager.object;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionGroup {

    private PermissionGroupInfo group;
    private ArrayList<PermissionInfo> permissions;

    private PermissionGroup(PermissionGroupInfo group, ArrayList<PermissionInfo> permissionGroups) {
        this.group = group;
        permissions = permissionGroups;
    }

    public ArrayList<PermissionInfo> getPermissions() {
        return permissions;
    }

    public PermissionGroupInfo getGroup() {
        return group;
    }

    /**
     * Returns an empty list when permissionNames is null; otherwise groups keep the
     * PackageManager's order.
     */
    public static ArrayList<PermissionGroup> getPermissionGroups(Context context, String[] permissionNames) {
        PackageManager pm = context.getPackageManager();
        ArrayList<PermissionGroup> permissionGroups = new ArrayList<>();

        if (permissionNames != null) {
            // All groups known to the PackageManager
            final List<PermissionGroupInfo> allPermissionGroups = pm.getAllPermissionGroups(0);

            // Only loadDescription is overridden, so this group's description is a string resource
            // while its other fields keep their defaults.
            final PermissionGroupInfo othersTitle = new PermissionGroupInfo() {
                @Override
                public CharSequence loadDescription(PackageManager pm) {
                    return MainApplication.getContext().getString(R.string.commonPermissions_othersLabel);
                }
            };

            // Kept out of permissionGroups until after the loop, so it is never a candidate in the
            // name match below.
            PermissionGroup othersGroup = new PermissionGroup(othersTitle, new ArrayList<PermissionInfo>());

            for (PermissionGroupInfo permissionGroup : allPermissionGroups) {
                PermissionGroup pGroup = new PermissionGroup(permissionGroup, new ArrayList<PermissionInfo>());
                permissionGroups.add(pGroup);
            }

            for (String permission : permissionNames) {
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                    // loadLabel falls back to the raw name when a permission has no label, so
                    // equal strings mean "unlabeled" and the permission is skipped.
                    if (!TextUtils.equals(permissionInfo.loadLabel(pm), permissionInfo.name)) {// don't show permissions that don't have a label
                        boolean added = false;
                        if (!TextUtils.isEmpty(permissionInfo.group)) {
                            for (PermissionGroup permissionGroup : permissionGroups) {
                                // The match ignores case and stops at the first hit, so a
                                // permission goes into at most one group.
                                if (permissionGroup.getGroup().name.equalsIgnoreCase(
                                        permissionInfo.group)) {
                                    permissionGroup.getPermissions().add(permissionInfo);
                                    added = true;
                                    break;
                                }
                            }
                        }
                        // no group or an unknown group
                        if (!added) {
                            othersGroup.getPermissions().add(permissionInfo);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A name the PackageManager does not know is logged and skipped; the loop
                    // continues with the rest.
                    Logger.warning("Failed to get permission info: " + e.toString());
                }
            }
            if (!othersGroup.getPermissions().isEmpty()) {
                permissionGroups.add(othersGroup);
            }

            // clean empty permission groups
            ArrayList<PermissionGroup> nonEmptyGroups = new ArrayList<>();
            // Most system groups receive nothing, so this pass drops every group left empty; the
            // "others" group is already non-empty if present.
            for (PermissionGroup g : permissionGroups) {
                if (!g.getPermissions().isEmpty()) {
                    nonEmptyGroups.add(g);
                }
            }
            permissionGroups = nonEmptyGroups;
        }

        return permissionGroups;
    }
}
