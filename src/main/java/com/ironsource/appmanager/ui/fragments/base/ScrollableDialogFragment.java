/*
 * Scrollable dialog base that wires a close button, fades a title separator in and out as the
 * content scrolls, and can show itself in place of a dialog already under the same tag. The layout
 * must hold the dialog_closeIV, dialog_hiddenTitleSeparatorView and dialog_scrollView IDs, the
 * last an ObservableScrollView. Subclasses give the tag that showOrReplace uses and read their App
 * from the arguments through getAppData.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.ui.views.ObservableScrollView;

public abstract class ScrollableDialogFragment extends BaseDialogFragment {

    /**
     * The fade in progress, kept so the next scroll transition can cancel it before starting its
     * own.
     */
    private ObjectAnimator separatorAnimator;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get shared views
        View closeImageView = view.findViewById(R.id.dialog_closeIV);
        final View separatorView = view.findViewById(R.id.dialog_hiddenTitleSeparatorView);
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.dialog_scrollView);
        // close button
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // scroll listener for separator
        scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // At the top (y <= 0) the separator fades out and is hidden when the fade ends;
                // leaving the top (oldY <= 0, y > 0) fades it in. Scrolls that stay below the top
                // start no fade.
                if (y <= 0) {
                    if (separatorAnimator != null) {
                        separatorAnimator.cancel();
                    }
                    // fade out the separator
                    separatorAnimator = ObjectAnimator.ofFloat(separatorView, View.ALPHA, 0f)
                            .setDuration(400);
                    separatorAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            separatorView.setVisibility(View.INVISIBLE);
                        }
                    });
                    separatorAnimator.start();
                } else if(oldY <= 0){
                    // Cancel comes before setVisibility(VISIBLE) because cancelling a fade-out
                    // still runs its end listener, which would hide the separator again.
                    if (separatorAnimator != null) {
                        separatorAnimator.cancel();
                    }
                    // fade in the separator
                    separatorView.setVisibility(View.VISIBLE);
                    separatorAnimator = ObjectAnimator.ofFloat(separatorView, View.ALPHA, 1f)
                            .setDuration(400);
                    separatorAnimator.start();
                }
            }
        });
    }

    /**
     * Removes any fragment under the tag and runs the transaction at once with
     * executePendingTransactions, so the old dialog is gone before the new one is added under the
     * same tag.
     */
    public void showOrReplace(FragmentManager manager, KeyProvider parentScreen) {
        // get tag
        String tag = getFragmentTag();
        // force dismiss of previous fragment
        Fragment previousDialog = manager.findFragmentByTag(tag);
        if (previousDialog != null) {
            manager.beginTransaction().remove(previousDialog).commit();
            manager.executePendingTransactions();
        }
        // now show on fragment manager
        showWithParent(manager, parentScreen, tag);
    }

    protected App getAppData() {
        Bundle arguments = getArguments();
        // Assumes the arguments hold a Serializable App under this key; the cast fails if another
        // type is stored there.
        return (App)arguments.getSerializable("com.ironsource.appmanager.ARG_APP_DATA");
    }
    /**
     * Tag used by showOrReplace to find and remove an earlier instance.
     */
    protected abstract String getFragmentTag();
}
