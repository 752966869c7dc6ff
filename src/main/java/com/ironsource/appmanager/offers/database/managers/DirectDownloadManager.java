/*
 * Connects Android's system DownloadManager with the DirectDownload table. init keeps the
 * application context and calls BaseManager's prepareManagerIfPossible, which leads to
 * prepareManager. prepareManager builds the repository from ORMliteDatabaseManager's helper and
 * fetches the system download service. That helper is null until ORMliteDatabaseManager has been
 * prepared, so that manager must be initialised first. Starting a download stores the system
 * enqueue id and an in-progress status on the row. Path lookup then asks the system about that id,
 * and status lookup reads the stored row asynchronously.
 */
package com.ironsource.appmanager.offers.database.managers;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ironsource.appmanager.offers.database.dao.contract.AsyncDaoContract;
import com.ironsource.apeapi.internal.callbacks.ResultListener;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.interfaces.IDirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;
import com.ironsource.appmanager.oldcommons.BaseManager;

import java.io.File;

public class DirectDownloadManager extends BaseManager implements IDirectDownloadManager {

	public static final String PERMISSION_DOWNLOAD_WITHOUT_NOTIFICATION = "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION";

	private DownloadManager mDownloadManager;
	private DirectDownloadRepository mDirectDownloadRepository;
	private Context mAppContext;

	//
	// region singleton
	//
	private static DirectDownloadManager sInstance = null;

	/**
	 * Created lazily on first use. The method is synchronized, so concurrent first calls still
	 * produce a single instance.
	 */
	public synchronized static DirectDownloadManager getsInstance() {
		return sInstance == null ? (sInstance = new DirectDownloadManager()) : sInstance;
	}

	//
	// endregion singleton
	//

	public void init(Context applicationContext) {
		Logger.logCall();
		// Keeps the application context rather than the one passed in, so this long-lived
		// singleton never holds an Activity.
		this.mAppContext = applicationContext.getApplicationContext();
		prepareManagerIfPossible();
	}

	@Override
	protected void prepareManager() {
		// Reads the shared helper at preparation time; a helper released later is not picked up
		// again here.
		mDirectDownloadRepository = new DirectDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
		mDownloadManager = (DownloadManager) mAppContext.getSystemService(Context.DOWNLOAD_SERVICE);

		Logger.debug(DirectDownloadManager.class.getSimpleName() + " is READY");
		setState(EState.READY);
	}

	/*
	*
	* downloads
	* */
	public void removeDownload(DirectDownloadDBItem directDownloadDBItem) {
		Logger.debug("directDownloadDBItem name: " + directDownloadDBItem.getTitle() + " , enqueue id: " + directDownloadDBItem.getRequestDownloadEnqueueId());
		// Cancels by the system's download id stored on the row, not by the row's own primary key
		// mId.
		mDownloadManager.remove(directDownloadDBItem.getRequestDownloadEnqueueId());
	}

	@Override
	public long downloadDirectAndUpdateDBBlocking(DownloadManager.Request request, DirectDownloadDBItem directDownloadDBItem) {
		Logger.logCall();

		// The system assigns the id on enqueue. The row is written only after this call, so its
		// status turns in-progress only once a real download exists.
		long directDownloadEnqueueId = mDownloadManager.enqueue(request);
		Logger.debug("enqueueId: " + directDownloadEnqueueId);

		directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS);
		directDownloadDBItem.setDownloadRequestEnqueueId(directDownloadEnqueueId);
		// The update runs synchronously on the caller's thread, which is why the method is named
		// Blocking.
		mDirectDownloadRepository.update(directDownloadDBItem);

		return directDownloadEnqueueId;
	}

	@Override
	public String getDownloadedDirectPathBlocking(long directDownloadEnqueueId) {
		Logger.logCall();

		String downloadedPath = null;
		DownloadManager.Query query = new DownloadManager.Query();
		// The query filters on one id, so the cursor holds at most one row.
		query.setFilterById(directDownloadEnqueueId);
		Cursor downloadCursor = mDownloadManager.query(query);

		if (downloadCursor != null) {
			if (downloadCursor.moveToFirst()) {

				//Obtain absolute path to the downloaded file
				if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.N) || "N".equals(Build.VERSION.CODENAME)) {
					int fileUri = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String downloadedUriPath = downloadCursor.getString(fileUri);
					downloadedPath = new File(Uri.parse(downloadedUriPath).getPath()).getAbsolutePath();
				} else {
					int fileName = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					downloadedPath = downloadCursor.getString(fileName);
				}
			}

			// The cursor is closed whether or not a row was found.
			downloadCursor.close();
		}

		// Null when the query gave no cursor or no matching row.
		return downloadedPath;
	}


	@Override
	@SuppressWarnings("ConstantConditions")
	public void getDownloadStatusAsync(long directDownloadEnqueueId, final ResultListener<EDirectDownloadStatus, Void> listener) {
		Logger.logCall();

		mDirectDownloadRepository.getAsync(directDownloadEnqueueId, new AsyncDaoContract.Callback<DirectDownloadDBItem>() {

			@Override
			public void onComplete(final DirectDownloadDBItem directDownloadDBItem) {
				// A missing row is reported as onFailure with a null argument, not as a status.
				if (directDownloadDBItem != null) {
					listener.onSuccess(directDownloadDBItem.getDownloadStatus());
				} else {
					listener.onFailure(null);
				}
			}

		});
	}

	@Override
	public DirectDownloadRepository getDirectDownloadRepository() {
		// Null until prepareManager has run.
		return mDirectDownloadRepository;
	}

}
