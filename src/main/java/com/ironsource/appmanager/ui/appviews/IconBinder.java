/*
 * Binds an app listing icon. Each updateState clears the view, loads the icon resized to the
 * download icon size with fade-in and caching, and reports failed loads to analytics with the URI
 * and any cause. A refresh of a selected item plays a short shrink-and-return click. Subclasses
 * can change the loader options by overriding createOptions, which the constructor calls.
 */
package com.ironsource.appmanager.ui.appviews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Binds the app listing icon. If selected, may
 * also animate the icon to "click".
 */
public class IconBinder implements AppViewCallback {

    private final DisplayImageOptions imageOptions;

    private final int iconSize;
    private final int animDuration;

    private ImageView iconView;
    private ImageLoaderHelper.NoOpImageListener loadListener;

    public IconBinder() {
        Context context = MainApplication.getContext();
        iconSize = (int) context.getResources().getDimension(R.dimen.appIconSizeForDownload);
        animDuration = context.getResources().getInteger(R.integer.selectableAppView_animationDuration);
        // createOptions runs after animDuration is set, because the default builder reads it for
        // the fade-in. An override called here runs before any subclass fields are initialised.
        imageOptions = this.createOptions().build();
    }

    @Override
    public void onRefresh() {
        // nothing needed
    }

    @Override
    public void attachView(View rootView) {
        iconView = (ImageView) rootView.findViewById(R.id.selectableApp_iconIV);
    }

    @Override
    public void updateState(final App app, boolean isSelected, boolean isRefreshing) {
        // Each call creates a new listener that captures this app, so the error report names the
        // right product id. The field keeps only the latest listener.
        loadListener = new ImageLoaderHelper.NoOpImageListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                SparseArray<String> data = new SparseArray<>();
                data.put(11, imageUri);
                Throwable cause = failReason.getCause();
                if (cause != null) {
                    // The cause is added only when one is present; otherwise the report carries
                    // just the URI extra.
                    data.put(15, cause.toString());
                }
                AnalyticsTracker.ErrorInfo info = new AnalyticsTracker.ErrorInfo("icon image load failed", app.getProductId(), null);
                info.addExtras(data);
                AnalyticsTracker.getInstance().reportError(info);
            }
        };

        // Clearing first stops the previous icon from staying visible while the new one loads.
        iconView.setImageBitmap(null);
        ImageLoaderHelper.displayImageResized(app.getAssetBundle().getIcon(), iconView, iconSize, iconSize, imageOptions, loadListener);

        // click for selected items
        if (isRefreshing && isSelected) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(iconView, "scaleX", 1.0f, 0.9f, 1.0f),
                    ObjectAnimator.ofFloat(iconView, "scaleY", 1.0f, 0.9f, 1.0f));
            set.setDuration(animDuration).start();
        }
    }

    protected DisplayImageOptions.Builder createOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(animDuration, true, false, false));
    }
}
