/*
 * Image that plays a looping vertical nudge to hint at scrolling, then fades out and hides once
 * the user has seen it. The seen state is kept in Prefs under one key, written by fadeOutAndHide
 * and read by wasSeenByUser.
 */
package com.ironsource.appmanager.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ironsource.appmanager.utils.Prefs;

/**
 * Image view that plays a scroll hint and fades out once it has been seen by the user.
 */
public class ScrollFtueView extends ImageView
{
	@SuppressWarnings("FieldCanBeLocal") private ObjectAnimator fadeAnimator;

	public ScrollFtueView(final Context context)
	{
		super(context);
	}

	public ScrollFtueView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollFtueView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Moves between -5% and +5% of the view's own height, 800 ms each way, reversing forever until
	 * cleared.
	 */
	public void playScrollHint()
	{
		setVisibility(VISIBLE);
		Animation hintAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f,
		                                            Animation.RELATIVE_TO_SELF, -0.05f, Animation.RELATIVE_TO_SELF, 0.05f);
		hintAnim.setDuration(800);
		hintAnim.setRepeatCount(Animation.INFINITE);
		hintAnim.setRepeatMode(Animation.REVERSE);
		hintAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		startAnimation(hintAnim);
	}

	/**
	 * Stays true once a fade has started, since fadeAnimator is never reset.
	 */
	public boolean isFadingOut()
	{
		return fadeAnimator != null;
	}

	public boolean wasSeenByUser()
	{
		return Prefs.getInstance().getBoolean("com.ironsource.appmanager.PREF_SCROLL_FTUE_SEEN_BY_USER", false);
	}

	public void fadeOutAndHide()
	{
		// Written before the fade starts, so the hint counts as seen even if the animation never
		// finishes.
		Prefs.getInstance().putBoolean("com.ironsource.appmanager.PREF_SCROLL_FTUE_SEEN_BY_USER", true);
		fadeAnimator =
			ObjectAnimator.ofFloat(this, View.ALPHA, 0.f);
		fadeAnimator.setDuration(250);
		fadeAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(final Animator animation)
			{
				// After the 250 ms fade, the looping hint animation is cleared and the view leaves
				// the layout.
				clearAnimation();
				setVisibility(GONE);
			}
		});
		fadeAnimator.start();
	}
}
