/*
 * Shows one image per screenshot URL. Each image is loaded through ImageLoaderHelper at a fixed
 * height with a fade-in, and a solid-colour placeholder is shown until it arrives. The display
 * options and the height are computed lazily and cached in static fields, so every adapter
 * instance shares them.
 */
package com.ironsource.appmanager.recycler;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder> {
    /**
     * A single drawable shared by every row of this adapter.
     */
    private ColorDrawable placeholderDrawable;
    private List<String> screenshots;

    /**
     * Built on first use by getImageOptions and then reused for every load in every instance.
     */
    private static DisplayImageOptions imageOptions = null;
    /**
     * Zero means the height has not been read from resources yet.
     */
    private static int screenshotHeight = 0;

    public ScreenshotAdapter(final List<String> screenshots, int placeholderColor) {
        this.screenshots = screenshots;
        // placeholderColor is a colour resource id, resolved through the application context.
        placeholderDrawable = new ColorDrawable(MainApplication.getContext().getResources().getColor(placeholderColor));
    }

    static class ScreenshotViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ScreenshotViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.screenshot_imageIV);
        }

        public void showScreenshot(final String imageUrl, Drawable placeholder) {
            // Setting the placeholder first stops a recycled view from showing the previous row's
            // screenshot while the new one loads. Each bind keeps the placeholder visible at 100dp
            // wide while nothing is loaded; this is reset once the image arrives.
            imageView.setMinimumWidth((int) ScreenUtils.dpToPx(MainApplication.getContext(), 100));
            imageView.setImageDrawable(placeholder);
            ImageLoaderHelper.displayImageResized(imageUrl, imageView, -1, getScreenshotHeight(), getImageOptions(), new ImageLoaderHelper.NoOpImageListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Once the image has loaded, the 100dp minimum is dropped so the row takes the
                    // image's own width.
                    imageView.setMinimumWidth(0);
                }
            });
        }
    }

    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching it to the parent; RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_screenshot, null);
        return new ScreenshotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, int position) {
        holder.showScreenshot(screenshots.get(position), placeholderDrawable);
    }

    @Override
    public int getItemCount() {
        return screenshots.size();
    }

    /* Utils */

    private static DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            // Images fade in over 500 ms.
            imageOptions = ImageLoaderHelper.newOptionsBuilder()
                    .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                    .build();
        }
        return imageOptions;
    }

    private static int getScreenshotHeight() {
        // The assignment inside the ternary stores the height, so the resource is read only once;
        // if the dimension resolves to 0, it is read again on every call.
        return (screenshotHeight == 0) ?
                screenshotHeight = (int) MainApplication.getContext().getResources().getDimension(R.dimen.appInfo_screenshotsHeight) :
                screenshotHeight;
    }
}
