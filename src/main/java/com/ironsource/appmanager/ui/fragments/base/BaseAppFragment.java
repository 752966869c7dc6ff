/*
 * Base for fragments whose whole view comes from one layout resource and whose outgoing activity
 * launches carry a binding flag. When the view is created it reads a postponed-binding extra from
 * the host activity's intent, builds a BindingHelper from it, and then lets subclasses look up
 * child views through bindViews. Each startActivity and startActivityForResult override stamps the
 * flag onto the intent before delegating, so those calls rely on onViewCreated having run first.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.appmanager.ui.activities.base.BindingHelper;

/**
 * Base fragment for app's fragments that are composed of view in them.
 */
public abstract class BaseAppFragment extends Fragment
{
	/**
	 * Created in onViewCreated, so it is null before the view exists and any activity launch from
	 * this fragment before then fails.
	 */
	private BindingHelper notificationBinder;

	/**
	 * Final so that every subclass supplies its view only through getLayoutId; attachToRoot is
	 * false because the fragment framework adds the returned view to the container itself.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The extra defaults to false when the host intent lacks it.
		boolean usePostponedBinding = getActivity().getIntent().getBooleanExtra("com.ironsource.appmanager.EXTRA_ENABLE_POSTPONED_NOTIFICATION_BINDING", false);
		notificationBinder = new BindingHelper(getActivity(), usePostponedBinding);
		// Called after the binder is built, so subclass bindViews code can already start
		// activities.
		bindViews(view);
	}

	@Override
	public void startActivity(Intent intent)
	{
		notificationBinder.putBindingFlag(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		notificationBinder.putBindingFlag(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		notificationBinder.putBindingFlag(intent);
		super.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Override this method to bind views in the fragment.
	 * <p>
	 * Called by {@link #onViewCreated(View, Bundle)}.
	 */
	protected void bindViews(View parent)
	{
	}

	/**
	 * Get the fragment layout
	 */
	protected abstract int getLayoutId();
}
