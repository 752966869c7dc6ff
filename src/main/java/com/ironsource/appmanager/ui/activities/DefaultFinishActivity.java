/*
 * Final screen of the setup flow. Once the screen is laid out, a checkmark pulses, and the screen
 * also shows a custom image if one is cached, the branding logo, and an exit button themed from
 * remote settings. When mobile-network downloads are off in the feeds and the download manager is
 * disabled, the description switches to the no-Wi-Fi text. Leaving through Home, or a pause while
 * finishing, runs finishSafely, which handles the launching intent once, guarded by the finished
 * flag. Back and the exit button both go to the inherited finishDummyScreen.
 */
package com.ironsource.appmanager.ui.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.NetworkUtils;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.utils.ScreenOrientation;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.ui.activities.base.BaseScreenActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class DefaultFinishActivity extends BaseScreenActivity {

    /**
     * The first finishSafely call sets this flag, so the intent handler and app-context init run
     * only once, even when both onUserLeaveHint and onPause reach it.
     */
    private boolean finished;

    /**
     * Returns a {@link Intent} that can be used in order to reach this activity. Other than that, the returned intent
     * has also the {@link Intent#FLAG_ACTIVITY_NEW_TASK} flag set.
     *
     * @param context the context to use in order to create the intent
     * @return a {@link Intent} that can be used to reach this activity
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DefaultFinishActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_finish);

        final View checkIcon = findViewById(R.id.finish_checkIV);
        Button exitButton = (Button) findViewById(R.id.finish_exitButton);
        TextView descriptionTextView = (TextView) findViewById(R.id.finish_descriptionTV);
        ImageView brandIcon = (ImageView) findViewById(R.id.finish_brandIV);
        ImageView customImage = (ImageView) findViewById(R.id.finish_customImageIV);
        // A failed custom image load is reported to analytics as a customisation error. Every
        // other loader callback keeps the no-op behaviour.
        ImageLoaderHelper.NoOpImageListener listener = new ImageLoaderHelper.NoOpImageListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.reportError(new AnalyticsTracker.ErrorInfo("customisation failed", "finish screen image", null));
            }
        };
        // If these preferences were never written, the path falls back to an empty string and the
        // alignment to "center".
        String imagePath = Prefs.getInstance().getString("com.ironsource.appmanager.PREF_CUSTOM_FINISH_IMAGE", "");
        String imagePlacement = Prefs.getInstance().getString("com.ironsource.appmanager.PREF_CUSTOM_FINISH_IMAGE_ALIGNMENT", "center");
        int width = ScreenOrientation.getFeedWidth(this);
        // The custom image is drawn only if it is already cached at the feed width, with -1 passed
        // as the height. An uncached path leaves the view untouched.
        if (ImageLoaderHelper.isImageCached(imagePath, width, -1)) {
            ThemeUtils.loadImage(customImage, imagePath, width, R.drawable.custom_image_finish_screen_place_holder,
                    R.drawable.custom_image_finish_screen_place_holder, listener, imagePlacement);
        }
        ThemeUtils.loadRemoteImage(brandIcon, OobeSettings.ConfigKeys.REMOTE_BRANDING_SMALL_LOGO, R.drawable.brand_logo_small, R.drawable.brand_logo_small_brandless_place_holder);
        exitButton.setTextColor(ThemeUtils.getButtonTextColor(null));

        // Both conditions must hold before the default description is replaced with the no-Wi-Fi
        // text: mobile-network downloads disabled in the feeds config, and the download manager
        // disabled on the device.
        if (!APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED)
                && !NetworkUtils.isDownloadManagerEnabled(this)) {
            descriptionTextView.setText(R.string.finish_description_no_wifi);
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishDummyScreen();
            }
        });
        // Set Exit button color
        Drawable background = exitButton.getBackground();
        // The MULTIPLY mode tints the button's existing background drawable with the themed fill
        // color, so the drawable's shape stays and only its color changes.
        background.setColorFilter(ThemeUtils.getButtonFillColor(), PorterDuff.Mode.MULTIPLY);

        // animate the check icon
        ViewTreeObserver observer = checkIcon.getViewTreeObserver();
        // The pulse waits for the first layout pass, so the icon has its final size before it is
        // scaled. The listener removes itself so the pulse runs once, not on every later layout.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = checkIcon.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);

                AnimatorSet set = new AnimatorSet();
                // Both axes follow the keyframes 1.0, 1.13, 0.95, 1.0. The result is one bounce
                // lasting 1000 ms after a 300 ms delay.
                set.playTogether(
                        ObjectAnimator.ofFloat(checkIcon, "scaleX", 1.0f, 1.13f, 0.95f, 1.0f),
                        ObjectAnimator.ofFloat(checkIcon, "scaleY", 1.0f, 1.13f, 0.95f, 1.0f));
                set.setStartDelay(300);
                set.setDuration(1000).start();
            }
        });
    }

    @Override
    public String getKey() {
        return "finish";
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.logCall();
        // Home or task switching handles the intent first, then runs the dummy-screen finish, and
        // only then calls the framework callback.
        finishSafely();
        finishDummyScreen();
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        Logger.logCall();
        // A pause that is not part of finishing leaves the intent unhandled.
        if (isFinishing()) {
            finishSafely();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so back takes the same path as the exit button instead of the
        // default finish.
        finishDummyScreen();
    }

    /**
     * First time calling triggers the intent handler for this activity, each consequent call does nothing.
     */
    private void finishSafely() {
        if (!finished) {
            AppHelpers.EmptyIntentHandler.handleIntent(getIntent());
            finished = true;
            AppUtils.initAppContext(this);
        }
    }
}
