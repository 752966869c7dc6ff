package com.ironsource.appmanager.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.api.config.StringConfigKey;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The app's colours and brand images. The primary colour is the theme_primary resource until
 * applyRemoteColors takes primaryColorOverride from remote config. Brand logos come from the
 * remoteBranding* keys; with neither set the app is brandless.
 */
public class ThemeUtils {

    private static Integer remotePrimaryColor;

    public static int getPrimaryColor() {
        return remotePrimaryColor != null ? remotePrimaryColor
                : ContextCompat.getColor(MainApplication.getContext(), R.color.theme_primary);
    }

    public static int getPrimaryDarkColor() {
        return darkenColor(getPrimaryColor());
    }

    public static int darkenColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour of text on buttons; the screen key names the screen, and every screen uses the primary
     * colour.
     */
    public static int getButtonTextColor(String screenKey) {
        return getPrimaryColor();
    }

    /**
     * The tint of button backgrounds.
     */
    public static int getButtonFillColor() {
        return ContextCompat.getColor(MainApplication.getContext(), R.color.theme_buttonFill);
    }

    public static void applyDefaultStyle(View view) {
        view.setBackgroundColor(getPrimaryColor());
    }

    /**
     * Removes a tint left on the view's background.
     */
    public static void clearStyle(TextView textView) {
        final Drawable background = textView.getBackground();
        if (background != null) {
            background.clearColorFilter();
        }
    }

    /**
     * From now on the primary colour is primaryColorOverride, when it holds a colour such as
     * "#3F51B5".
     */
    public static void applyRemoteColors() {
        final String color = getConfig().getString(OobeSettings.ConfigKeys.PRIMARY_COLOR_OVERRIDE);
        try {
            remotePrimaryColor = TextUtils.isEmpty(color) ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
            remotePrimaryColor = null;
        }
    }

    public static boolean isRemoteImagesEnabled() {
        return !TextUtils.isEmpty(getConfig().getString(OobeSettings.ConfigKeys.REMOTE_BRANDING_SMALL_LOGO))
                || !TextUtils.isEmpty(getConfig().getString(OobeSettings.ConfigKeys.REMOTE_BRANDING_BIG_LOGO));
    }

    public static boolean isBrandless() {
        return !isRemoteImagesEnabled();
    }

    /**
     * Shows url at most width wide (the size it was prefetched at), placeholderRes while loading
     * and fallbackRes if it fails. alignment ("top", "bottom" or "center") places it vertically;
     * null keeps the layout's placement.
     */
    public static void loadImage(ImageView imageView, String url, int width, int fallbackRes, int placeholderRes,
                                 ImageLoadingListener listener, String alignment) {
        if ("top".equals(alignment)) {
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        } else if ("bottom".equals(alignment)) {
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
        } else if (alignment != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        ImageLoaderHelper.displayImageResized(url, imageView, width, -1, ImageLoaderHelper.newOptionsBuilder()
                .showImageOnLoading(placeholderRes).showImageOnFail(fallbackRes).build(), listener);
    }

    /**
     * Shows the image remote config names under key, with res while loading or when it fails.
     * Without a remote image it shows res, or brandlessRes when the app is brandless.
     */
    public static void loadRemoteImage(ImageView imageView, StringConfigKey key, int res, int brandlessRes) {
        final String url = getConfig().getString(key);
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(isBrandless() ? brandlessRes : res);
        } else {
            ImageLoaderHelper.displayImage(url, imageView, ImageLoaderHelper.newOptionsBuilder()
                    .showImageOnLoading(res).showImageOnFail(res).build());
        }
    }

    public static void loadBrandLogo(ImageView imageView, StringConfigKey key, int res, int brandlessRes) {
        loadRemoteImage(imageView, key, res, brandlessRes);
    }

    private static RemoteConfig getConfig() {
        return APEAPIManager.INSTANCE.getFeeds();
    }
}
