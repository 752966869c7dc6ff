/*
 * Binds the promotional ribbon of an app card, which has two parts driven by the app's ribbon
 * store info: a colored frame and a ribbon image. On a full bind, the frame is tinted from a
 * parsed color string, and the ribbon image is loaded with options that rescale it from a 480 dpi
 * source. Refreshes change nothing. The load listener mirrors the ribbon in right-to-left layouts.
 * createImageOptions is static, so it can build the same options without a binder instance.
 */
package com.ironsource.appmanager.ui.appviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppStoreInfo;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.ironsource.appmanager.logging.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Binds the app card elements.
 */
public class CardBinder implements AppViewCallback {

    private final DisplayImageOptions imageOptions;

    /**
     * Both views are set in attachView, which must run before updateState.
     */
    private View cardFrame;
    private ImageView ribbonView;

    public CardBinder() {
        imageOptions = createImageOptions();
    }

    @Override
    public void onRefresh() {
        // nothing needed
    }

    @Override
    public void attachView(View rootView) {
        cardFrame = rootView.findViewById(R.id.selectableApp_cardFrame);
        ribbonView = (ImageView) rootView.findViewById(R.id.selectableApp_cardRibbonIV);
    }

    @Override
    public void updateState(App app, boolean isSelected, boolean isRefreshing) {
        // Refreshes leave the frame and ribbon as they are; only a full bind rereads the ribbon
        // info.
        if (!isRefreshing) {
            AppStoreInfo storeInfo = app.getAssetBundle().getRibbon();
            if (storeInfo != null) {
                if (!TextUtils.isEmpty(storeInfo.getColor())) {
                    try {
                        // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and
                        // throws IllegalArgumentException for anything else. For example,
                        // "#FF0000" tints the frame red, while an invalid string hides the frame
                        // instead of failing the bind.
                        int frameColor = Color.parseColor(storeInfo.getColor());
                        cardFrame.setVisibility(View.VISIBLE);
                        Drawable frameDrawable = ResourcesCompat.getDrawable(cardFrame.getResources(), R.drawable.frame, null);
                        frameDrawable.setColorFilter(frameColor, PorterDuff.Mode.MULTIPLY);
                        cardFrame.setBackground(frameDrawable);
                    } catch (IllegalArgumentException | NullPointerException ignored) {
                        Logger.logException(ignored);
                        cardFrame.setVisibility(View.GONE);
                    }
                } else {
                    cardFrame.setVisibility(View.GONE);
                }

                // The ribbon image is shown whenever ribbon info exists, even if the frame color
                // is missing or invalid.
                ribbonView.setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayImage(storeInfo.getImageUrl(), ribbonView, imageOptions, ribbonLoadListener);
            } else {
                cardFrame.setVisibility(View.GONE);
                ribbonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only on successful loads. Rotating 180 degrees around the Y axis mirrors the ribbon
     * horizontally.
     */
    private ImageLoaderHelper.NoOpImageListener ribbonLoadListener = new ImageLoaderHelper.NoOpImageListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);

            // rotate the ribbon if using RTL layout
            Resources res = ribbonView.getResources();
            if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                ribbonView.setRotationY(180);
            }
        }
    };

    public static DisplayImageOptions createImageOptions() {
        final Context context = MainApplication.getContext();
        final int animDuration = context.getResources().getInteger(R.integer.selectableAppView_animationDuration);

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                        // scale the image for a 480 dpi source
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap source) {
                        // Both dimensions go through ScreenUtils.scaleForDensity with 480 as the
                        // source density. Filtering is off.
                        Bitmap bitmap = Bitmap.createScaledBitmap(source,
                                                                    ScreenUtils.scaleForDensity(context, source.getWidth(), 480),
                                                                    ScreenUtils.scaleForDensity(context, source.getHeight(), 480),
                                                                    false);
                        // createScaledBitmap may return the source itself when the size is
                        // unchanged. So the source is recycled only when a new bitmap was made;
                        // recycling it in the other case would free the returned image.
                        if (bitmap != source) {
                            source.recycle();
                        } else {
                            Logger.verbose("source bitmap equals scaledBitmap");
                        }
                        return bitmap;
                    }
                })
                .displayer(new FadeInBitmapDisplayer(animDuration, true, false, false))
                .build();
    }
}
