/*
 * Base for full-screen step fragments that must report completion to their host activity through
 * CompletionCallback. The host is captured in onAttach, and isFinishable defaults to false so
 * subclasses opt in.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ironsource.appmanager.ui.callbacks.CompletionCallback;
import com.ironsource.appmanager.ui.callbacks.ScreenFinishAware;

public abstract class ScreenFinishFragment extends BaseAppFragment implements ScreenFinishAware
{
	protected CompletionCallback screenFinishedListener;

	@Override
	public boolean isFinishable()
	{
		return false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement CompletionCallback. The rethrown exception
			// names the activity.
			screenFinishedListener = (CompletionCallback)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity + " must implement CompletionCallback");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A clickable root consumes touches, so taps on empty areas of this screen do not fall
		// through to views beneath it.
		view.setClickable(true);
	}
}
