/*
 * ORMLite row for one direct download offer; the class is also Serializable. The column-name
 * constants are shared with ORMliteDatabaseHelper's migration SQL, so renaming one changes which
 * column ALTER TABLE adds. The properties map is stored as a JSON string and parsed lazily with
 * Gson. Custom dimensions are stored as a serialized SparseMap, and the status as the enum's int
 * id. last_modified serves as ORMLite's version field.
 */
package com.ironsource.appmanager.offers.database.models;

import android.util.SparseArray;

import com.ironsource.appmanager.offers.database.dao.contract.Entity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.apeapi.model.SparseMap;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.models.interfaces.IOffer;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = DirectDownloadDBItem.TABLE_NAME)
public class DirectDownloadDBItem implements Entity, IOffer, Serializable {
	public static final String TABLE_NAME = "DirectDownload";

	/**
	 * The primary-key column is named enqueue_id but holds mId, a hash computed in the
	 * constructor. The system download id lives in download_enqueue_id instead.
	 */
	public static final String COLUMN_NAME_ID = "enqueue_id";
	public static final String COLUMN_NAME_CATALOG = "catalog";
	public static final String COLUMN_NAME_CLICK_URL = "clickURL";
	public static final String COLUMN_NAME_DOWNLOAD_ENQUEUE_ID = "download_enqueue_id";
	public static final String COLUMN_NAME_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_PROPERTIES = "properties";
	public static final String COLUMN_DELIVERY_URL = "delivery_url";
	public static final String COLUMN_NAME_TRACKING_URL = "tracking_url";

	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_IS_SILENT = "is_silent";
	public static final String COLUMN_NAME_DOWNLOAD_STATUS = "download_status";
	public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
	public static final String COLUMN_NAME_PRESELECTED = "preselected";
	public static final String COLUMN_NAME_REFERRER = "referrer";
	public static final String COLUMN_NAME_PRIMARY_SIGNATURE = "primary_signature";
	public static final String COLUMN_NAME_SECONDARY_SIGNATURE = "secondary_signature";
	public static final String COLUMN_NAME_RETRY_COUNTER = "retry_counter";
	public static final String COLUMN_NAME_FEATURE_NAME = "feature_name";
	public static final String COLUMN_NAME_CD_BUNDLE = "custom_dimension_bundle";

	/**
	 * One Gson instance is shared by all items for parsing properties.
	 */
	private static Gson sGson = new Gson();

	/**
	 * id = true, so ORMLite matches on this value when updating or deleting the row.
	 */
	@DatabaseField(columnName = COLUMN_NAME_ID, id = true)
	private long mId;
	@DatabaseField(columnName = COLUMN_NAME_TITLE)
	private String mTitle;
	@DatabaseField(columnName = COLUMN_NAME_IS_SILENT)
	private boolean mIsSilent;
	/**
	 * Stored as the EDirectDownloadStatus id; getDownloadStatus maps it back with fromId.
	 */
	@DatabaseField(columnName = COLUMN_NAME_DOWNLOAD_STATUS)
	private int mDownloadStatus;
	@DatabaseField(columnName = COLUMN_NAME_PACKAGE_NAME)
	private String mPackageName;
	@DatabaseField(columnName = COLUMN_NAME_CATALOG)
	private String mCatalog;
	@DatabaseField(columnName = COLUMN_NAME_DOWNLOAD_ENQUEUE_ID)
	private long mDownloadRequestEnqueueId;
	@DatabaseField(columnName = COLUMN_NAME_PRESELECTED)
	private boolean mPreselected;
	@DatabaseField(columnName = COLUMN_NAME_REFERRER)
	private String mReferrer;
	@DatabaseField(columnName = COLUMN_NAME_CLICK_URL)
	private String mClickURL;
	@DatabaseField(columnName = COLUMN_DELIVERY_URL)
	private String mDeliveryUrl;
	@DatabaseField(columnName = COLUMN_NAME_TRACKING_URL)
	private String mTrackingURL;
	@DatabaseField(columnName = COLUMN_NAME_PRIMARY_SIGNATURE)
	private String mPrimarySignature;
	@DatabaseField(columnName = COLUMN_NAME_SECONDARY_SIGNATURE)
	private String mSecondarySignature;
	@DatabaseField(columnName = COLUMN_PROPERTIES)
	private String mPropertiesString;
	@DatabaseField(columnName = COLUMN_NAME_FEATURE_NAME)
	private String mFeatureName;
	/**
	 * Stored as Java-serialized bytes, so SparseMap and its contents must stay serializable for
	 * stored rows to load.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE, columnName = COLUMN_NAME_CD_BUNDLE)
	private SparseMap<String> mCustomDimensionsBundle;
	@DatabaseField(columnName = COLUMN_NAME_RETRY_COUNTER)
	private int mRetryCounter;
	/**
	 * With version = true, ORMLite puts the current value in the WHERE clause of an update and
	 * writes a new date. An update from a stale copy therefore changes no row.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG, version = true, columnName = COLUMN_NAME_LAST_MODIFIED)
	private Date mLastModified;

	/**
	 * Not a column; a cache filled by getProperties from mPropertiesString.
	 */
	private Map<String, String> mPropertiesMap;

	public DirectDownloadDBItem() {
	}

	public DirectDownloadDBItem(String catalog, String clickURL, String deliveryUrl, String trackingURL, String packageName, String featureName, boolean isPreselected, String title,
                                boolean isSilent, EDirectDownloadStatus downloadStatus, String primarySignature, String secondarySignature,
                                Map<String, String> properties, SparseMap<String> customDimensionsBundle) {
		// For package "a" created at time 5, the id is "a5".hashCode(), an int widened to long
		// that may be negative. The same package in the same millisecond gives the same id.
		this.mId = (packageName + System.currentTimeMillis()).hashCode();
		this.mCatalog = catalog;
		this.mClickURL = clickURL;
		this.mDeliveryUrl = deliveryUrl;
		this.mTrackingURL = trackingURL;
		this.mPackageName = packageName;
		this.mFeatureName = featureName;
		this.mPreselected = isPreselected;
		this.mTitle = title;
		this.mIsSilent = isSilent;
		// downloadStatus must be non-null; getId is called on it directly.
		this.mDownloadStatus = downloadStatus.getId();
		this.mPrimarySignature = primarySignature;
		this.mSecondarySignature = secondarySignature;
		// A null bundle is replaced by an empty map.
		this.mCustomDimensionsBundle = (customDimensionsBundle == null) ? new SparseMap<String>() : customDimensionsBundle;
		// Null properties leave the JSON column null.
		if (properties != null) mPropertiesString = new JSONObject(properties).toString();
	}

	//
	// region getters
	//
	@Override
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public String getCatalog() {
		return mCatalog;
	}

	@Override
	public boolean isPreselected() {
		return mPreselected;
	}

	public long getId() {
		return mId;
	}

	public String getDeliveryUrl() {
		return mDeliveryUrl;
	}

	public long getRequestDownloadEnqueueId() {
		return mDownloadRequestEnqueueId;
	}

	public String getClickURL() {
		return mClickURL;
	}

	public String getTrackingURL() {
		return mTrackingURL;
	}

	public EDirectDownloadStatus getDownloadStatus() {
		return EDirectDownloadStatus.fromId(mDownloadStatus);
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isSilent() {
		return mIsSilent;
	}

	public String getFeatureName() {
		return mFeatureName;
	}

	public Date getLastModified() {
		return mLastModified;
	}

	public String getReferrer() {
		return mReferrer;
	}

	public String getPrimarySignature() {
		return mPrimarySignature;
	}

	public String getSecondarySignature() {
		return mSecondarySignature;
	}

	public int getRetryCounter() {
		return mRetryCounter;
	}

	public Map<String, String> getProperties() {
		// Returns the parsed map cached by an earlier call.
		if (mPropertiesMap != null) {
			return mPropertiesMap;
		} else {
			Type type = new TypeToken<Map<String, String>>() {
			}.getType();
			// A null JSON string yields null from Gson, so the cache stays empty and parsing is
			// tried again on the next call.
			mPropertiesMap = sGson.fromJson(mPropertiesString, type);
			return mPropertiesMap;
		}
	}

	public SparseArray<String> getCustomDimensionsBundle() {
		// Rows loaded with a null bundle column, such as rows added before version 7, get an empty
		// map here on first access.
		if (mCustomDimensionsBundle == null) {
			mCustomDimensionsBundle = new SparseMap<>();
		}
		return mCustomDimensionsBundle;
	}

	//
	// endregion getters
	//

	//
	// region setters
	//
	public void setDownloadRequestEnqueueId(long requestDownloadEnqueueId) {
		this.mDownloadRequestEnqueueId = requestDownloadEnqueueId;
	}

	public void setTitle(String titles) {
		this.mTitle = titles;
	}

	public void setDownloadStatus(EDirectDownloadStatus downloadStatus) {
		// Requires a non-null status, as in the constructor.
		this.mDownloadStatus = downloadStatus.getId();
	}

	public void setReferrer(String referrer) {
		this.mReferrer = referrer;
	}

	public void incrementRetryCounter() {
		// Changes only the object in memory; the repository must update the row to persist it.
		this.mRetryCounter++;
	}
	//
	// endregion setters
	//
}
