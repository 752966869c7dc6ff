/*
 * Shows one app promotion screen with a title, an image, a description, and an action button plus
 * a skip button. startPromotion copies a PromotionItem's fields into private intent extras.
 * onCreate reads them back to fill the views, and onStart reports a screen view for the promoted
 * package. The action button starts the stored intent and closes the screen. Skip hands over to
 * PromotionManager.finishToDefault, which opens the default finish screen. Both entering and
 * finishing use a fade transition.
 */
package com.ironsource.appmanager.app.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.ScreenOrientation;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;

public class AppPromotionActivity extends BaseActivity {

    /**
     * The action intent travels as a Parcelable extra; the four strings may be null and are
     * handled on the receiving side.
     */
    public static void startPromotion(Context context, PromotionItem promotion) {
        Intent intent = new Intent(context, AppPromotionActivity.class);
        intent.putExtra(EXTRA_ACTION_INTENT, promotion.actionIntent);
        intent.putExtra(EXTRA_TITLE, promotion.title);
        intent.putExtra(EXTRA_DESCRIPTION, promotion.description);
        intent.putExtra(EXTRA_IMAGE_URL, promotion.imageUrl);
        intent.putExtra(EXTRA_ACTION_BUTTON_LABEL, promotion.actionButtonLabel);

        //The following flag is needed in case this activity is created from the application context
        //instead of an activity context
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_promotion);
        // Fades on entry; the finish override applies the same fade on exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        ThemeUtils.applyDefaultStyle(this.getWindow().getDecorView().getRootView());
        StatusBarUtils.setStatusBarColor(this, ThemeUtils.darkenColor(ThemeUtils.getPrimaryColor()));
        ScreenOrientation.lockPortraitIfPhone(this);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        String description = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        String actionButtonLabel = getIntent().getStringExtra(EXTRA_ACTION_BUTTON_LABEL);
        final Intent actionIntent = getIntent().getParcelableExtra(EXTRA_ACTION_INTENT);

        ((TextView) findViewById(R.id.promotion_title)).setText(title);

        ImageView promotionImage = (ImageView) findViewById(R.id.promotion_centerImage);
        // Uses the same -1 argument and PromotionManager.getImageSize that PromotionManager uses
        // to preload and to check the cache, so the loaded copy matches the one it verified.
        ImageLoaderHelper.displayImageResized(imageUrl, promotionImage, -1, PromotionManager.getImageSize(promotionImage.getContext()));

        ((TextView) findViewById(R.id.promotion_description)).setText(description);

        Button promotionActionButton = ((Button) findViewById(R.id.promotion_actionButton));
        // A null or empty label falls back to the common launch-app string.
        promotionActionButton.setText(TextUtils.isEmpty(actionButtonLabel) ? getResources().getString(R.string.common_launch_app) : actionButtonLabel);
        promotionActionButton.setTextColor(ThemeUtils.getPrimaryColor());
        promotionActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the promoted target first, then finish() plays the fade; the click is
                // reported afterwards.
                startActivity(actionIntent);
                finish();

                AnalyticsTracker.getInstance().reportUiEvent("launch - clicked", null);
            }
        });

        findViewById(R.id.promotion_skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and opens DefaultFinishActivity instead of the promoted
                // target.
                PromotionManager.getInstance().finishToDefault(AppPromotionActivity.this);

                AnalyticsTracker.getInstance().reportUiEvent("skip - clicked", null);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a screen view is sent each time the activity becomes
        // visible, for example when it returns from the background. A deep-link intent built by
        // PromotionManager has no package set, so dimension 2 is null for it.
        Intent actionIntent = getIntent().getParcelableExtra(EXTRA_ACTION_INTENT);
        SparseArray<String> dimensions = new SparseArray<String>();
        dimensions.put(2, actionIntent.getPackage());
        AnalyticsTracker.getInstance().sendScreenView("promote app launch", dimensions);
    }

    /**
     * The keys are private, so startPromotion is the only way to build the extras this activity
     * expects.
     */
    private static final String EXTRA_ACTION_INTENT = "com.ironsource.appmanager.ui.activities.base.AppPromotionActivity.EXTRA_ACTION_INTENT";
    private static final String EXTRA_TITLE = "com.ironsource.appmanager.ui.activities.base.AppPromotionActivity.EXTRA_TITLE";
    private static final String EXTRA_DESCRIPTION = "com.ironsource.appmanager.ui.activities.base.AppPromotionActivity.EXTRA_DESCRIPTION";
    private static final String EXTRA_IMAGE_URL = "com.ironsource.appmanager.ui.activities.base.AppPromotionActivity.EXTRA_IMAGE_URL";
    private static final String EXTRA_ACTION_BUTTON_LABEL = "com.ironsource.appmanager.ui.activities.base.AppPromotionActivity.EXTRA_ACTION_BUTTON_LABEL";
}
