/*
 * Binds the banner image of an app listing. attachView finds the image view, and each updateState
 * loads the app's banner through the shared loader with fade-in plus memory and disk caching. An
 * empty or failed URI falls back to the banner placeholder.
 */
package com.ironsource.appmanager.ui.appviews;

import android.view.View;
import android.widget.ImageView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Binds the app listing banner image.
 */
public class BannerBinder implements AppViewCallback {

    /**
     * Built once per binder. The fade duration comes from the same animation-duration resource the
     * other listing binders use.
     */
    private DisplayImageOptions imageOptions;
    private ImageView bannerView;

    public BannerBinder() {
        int animDuration = MainApplication.getContext().getResources().getInteger(R.integer.selectableAppView_animationDuration);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.banner_placeholder)
                .showImageForEmptyUri(R.drawable.banner_placeholder)
                .displayer(new FadeInBitmapDisplayer(animDuration, true, false, false))
                .build();
    }

    @Override
    public void onRefresh() {
        // nothing needed
    }

    @Override
    public void attachView(View rootView) {
        bannerView = (ImageView) rootView.findViewById(R.id.selectableApp_bannerIV);
    }

    @Override
    public void updateState(App app, boolean isSelected, boolean isRefreshing) {
        // On a full bind, the view is reset to the placeholder before loading, so the previous
        // image is not left showing. A refresh keeps the current image and just reloads.
        if (!isRefreshing) {
            bannerView.setImageResource(R.drawable.banner_placeholder);
        }

        ImageLoaderHelper.displayImage(app.getAssetBundle().getBanner(), bannerView, imageOptions);
    }
}
