/*
 * Holds the app's single ORMLite helper. init stores the context, and BaseManager's
 * prepareManagerIfPossible leads to prepareManager, which obtains the helper through
 * OpenHelperManager and marks the manager READY. releaseHelper hands the helper back and clears
 * the field.
 */
package com.ironsource.appmanager.offers.database.managers;

import android.content.Context;

import com.ironsource.appmanager.offers.database.helpers.ORMliteDatabaseHelper;
import com.ironsource.appmanager.oldcommons.BaseManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ORMliteDatabaseManager extends BaseManager {

	//
	// region singleton
	//
	private static ORMliteDatabaseManager sInstance = null;

	public synchronized static ORMliteDatabaseManager getInstance() {
		return sInstance == null ? (sInstance = new ORMliteDatabaseManager()) : sInstance;
	}

	private ORMliteDatabaseManager() {
	}

	//
	// endregion singleton
	//

	private ORMliteDatabaseHelper mORMliteDatabaseHelper;
	private Context mAppContext;

	/*
	*
	* init
	* */
	public void init(Context appContext) {
		mAppContext = appContext;
		prepareManagerIfPossible();
	}

	/*
	*
	* getters
	* */
	public ORMliteDatabaseHelper getHelper() {
		// Null before preparation and again after releaseHelper.
		return mORMliteDatabaseHelper;
	}

	/*
	*
	* close helper
	* */
	public void releaseHelper() {
		if (mORMliteDatabaseHelper != null) {
			// OpenHelperManager counts getHelper and releaseHelper calls. The null check keeps
			// this manager from releasing more often than it acquired.
			OpenHelperManager.releaseHelper();
			mORMliteDatabaseHelper = null;
		}
	}

	@Override
	protected void prepareManager() {
		// Uses the context stored by init, so init must run first.
		mORMliteDatabaseHelper = OpenHelperManager.getHelper(mAppContext, ORMliteDatabaseHelper.class);

		setState(EState.READY);
	}
}
