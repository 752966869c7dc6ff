/*
 * Stores one APK delivery per package as a row in the ApkDelivery table through ActiveAndroid's
 * Model. A new item is built from a Token, delivery properties and a delivery method, and it
 * starts as QUEUED. After that, only the status, title, referrer, download manager request id and
 * retry counter change through setters. Status is stored as its int id and converted back through
 * ApkDeliveryStatus on read. The setters change only the object's fields; the row changes when the
 * model is saved.
 */
package com.ironsource.aura.sdk.feature.delivery.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.delivery.model.Token;

@Table(name = ApkDeliveryDBItem.TABLE_NAME)
public class ApkDeliveryDBItem extends Model implements IDeliveryDbTable {

    public static final String TABLE_NAME = "ApkDelivery";

    /**
     * These strings are the SQL column names. QueryHelper writes some of them again as literals,
     * such as download_status, download_manager_item_id and package_name, so a rename here must be
     * matched there.
     */
    public static final String COLUMN_NAME_CREATED_AT = "created_at";
    public static final String COLUMN_NAME_SIZE = "app_size";
    public static final String COLUMN_NAME_VERSION_CODE = "version_code";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_CLICK_URL = "clickURL";
    public static final String COLUMN_NAME_DELIVERY_URL = "delivery_url";
    public static final String COLUMN_NAME_DOWNLOAD_MANAGER_REQUEST_ID = "download_manager_item_id";
    public static final String COLUMN_NAME_REFERRER = "referrer";
    public static final String COLUMN_NAME_PRIMARY_SIGNATURE = "primary_signature";
    public static final String COLUMN_NAME_SECONDARY_SIGNATURE = "secondary_signature";
    public static final String COLUMN_NAME_RETRY_COUNTER = "retry_counter";

    public static final String COLUMN_NAME_SILENT = "silent";
    public static final String COLUMN_NAME_ALLOWED_OVER_MOBILE_DATA = "allowed_over_mobile_data";
    public static final String COLUMN_NAME_ALLOWED_OVER_ROAMING = "allowed_over_roaming";
    public static final String COLUMN_NAME_ADD_SHORTCUT = "add_shourtcut";
    public static final String COLUMN_NAME_OFFER_EXECUTION_TTL = "exection_ttl";
    public static final String COLUMN_NAME_INSTALLING_MESSAGE = "installing_message";
    public static final String COLUMN_NAME_INSTALL_SUCCESS_MESSAGE = "install_success_message";
    public static final String COLUMN_NAME_USE_PRIMARY_KEY = "use_primary_key";



    /**
     * The unique constraint uses the IGNORE conflict action, so saving a second new row with an
     * existing package name is skipped rather than raising an error.
     */
    @Column(name = IDeliveryDbTable.COLUMN_NAME_PACKAGE_NAME, index = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    private String packageName;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_CATALOG)
    private String catalog;

    /**
     * This column is indexed because the queue and in-progress queries filter on it.
     */
    @Column(name = IDeliveryDbTable.COLUMN_NAME_STATUS, index = true)
    private int status;

    /**
     * This value is refreshed whenever setStatus runs, and QueryHelper sorts by it to return the
     * oldest status change first.
     */
    @Column(name = IDeliveryDbTable.COLUMN_NAME_STATUS_LAST_MODIFIED)
    private long statusLastModified;

    @Column(name = COLUMN_NAME_CLICK_URL)
    private String clickURL;

    @Column(name = COLUMN_NAME_DELIVERY_URL)
    private String deliveryUrl;

    @Column(name = COLUMN_NAME_VERSION_CODE)
    private int versionCode;

    /**
     * This stays 0 until setDownloadManagerRequestId is called.
     * getApkDeliveryItemByDownloadManagerRequestId looks rows up by this indexed column.
     */
    @Column(name = COLUMN_NAME_DOWNLOAD_MANAGER_REQUEST_ID, index = true)
    private long downloadManagerRequestId;

    @Column(name = COLUMN_NAME_TITLE)
    private String title;

    @Column(name = COLUMN_NAME_SIZE)
    private long size;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_PRESELECTED)
    private boolean preselected;

    @Column(name = COLUMN_NAME_CREATED_AT)
    private long createdAt;

    @Column(name = COLUMN_NAME_REFERRER)
    private String referrer;

    @Column(name = COLUMN_NAME_PRIMARY_SIGNATURE)
    private String primarySignature;

    @Column(name = COLUMN_NAME_SECONDARY_SIGNATURE)
    private String secondarySignature;

    /**
     * The queue comparator puts items with fewer retries first, so each incrementRetryCounter call
     * moves the item back in the queue once it is saved.
     */
    @Column(name = COLUMN_NAME_RETRY_COUNTER)
    private int retryCounter;

    /**
     * UserParams
     */
    @Column(name = COLUMN_NAME_SILENT)
    private boolean silent;

    @Column(name = COLUMN_NAME_ALLOWED_OVER_MOBILE_DATA)
    private boolean allowedOverMobileData;

    @Column(name = COLUMN_NAME_ALLOWED_OVER_ROAMING)
    private boolean allowedOverRoaming;

    @Column(name = COLUMN_NAME_ADD_SHORTCUT)
    private boolean addShortcut;

    @Column(name = COLUMN_NAME_OFFER_EXECUTION_TTL)
    private long executionTtl;

    @Column(name = COLUMN_NAME_INSTALLING_MESSAGE)
    private String installingMessage;

    @Column(name = COLUMN_NAME_INSTALL_SUCCESS_MESSAGE)
    private String installSuccessMessage;

    @Column(name = COLUMN_NAME_USE_PRIMARY_KEY)
    private boolean usePrimaryKey;


    /**
     * ActiveAndroid builds loaded rows through this no-argument constructor and then fills in the
     * fields.
     */
    public ApkDeliveryDBItem() {
        super();
    }

    /**
     * The referrer, request id and retry counter are left at null or 0. createdAt and
     * statusLastModified come from separate clock reads, so they can differ by a millisecond.
     */
    public ApkDeliveryDBItem(Token token, DeliveryMethodData.Properties properties, ApkDeliveryMethod method) {
        super();
        packageName = token.getPackageName();
        catalog = token.getCatalogName();
        status = ApkDeliveryStatus.QUEUED.getId();
        statusLastModified = System.currentTimeMillis();

        clickURL = properties.getClickURL();
        deliveryUrl = properties.getDeliveryUrl();
        versionCode = properties.getVersionCode();
        title = token.getAppTitle();
        size = properties.getSize();
        createdAt = System.currentTimeMillis();
        preselected = token.isPreselected();

        primarySignature = properties.getPrimarySignature();
        secondarySignature = properties.getSecondarySignature();

        silent = method.isSilent();
        allowedOverMobileData = method.isAllowedOverMobileData();
        allowedOverRoaming = method.isAllowedOverRoaming();
        addShortcut = method.isAddShortcut();
        executionTtl = method.getExecutionTtl();
        installingMessage = method.getInstallingMessage();
        installSuccessMessage = method.getInstallSuccessMessage();
        usePrimaryKey = method.isUsePrimaryKey();
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    /**
     * Compares against the literal, so a null catalog gives false. The queue comparator uses this
     * to rank an item ahead of non-monetized items.
     */
    public boolean isMonetized() {
        return "mc".equals(catalog);
    }

    public String getDeliveryUrl() {
        return deliveryUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * This returns the stored download manager request id, which is 0 when none was set.
     */
    public long getRequestDownloadEnqueueId() {
        return downloadManagerRequestId;
    }

    public String getClickURL() {
        return clickURL;
    }

    @Override
    public ApkDeliveryStatus getStatus() {
        return ApkDeliveryStatus.fromId(status);
    }

    @Override
    public long getStatusLastModified() {
        return statusLastModified;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean isPreselected() {
        return preselected;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getPrimarySignature() {
        return primarySignature;
    }

    public String getSecondarySignature() {
        return secondarySignature;
    }

    public int getRetryCounter() {
        return retryCounter;
    }


    public boolean isSilent() {
        return silent;
    }

    public boolean isAllowedOverMobileData() {
        return allowedOverMobileData;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public boolean isAddShortcut() {
        return addShortcut;
    }

    public long getOfferExecutionTtl() {
        return executionTtl;
    }

    public String getInstallingMessage() {
        return installingMessage;
    }

    public String getInstallSuccessMessage() {
        return installSuccessMessage;
    }

    public boolean isUsePrimaryKey() {
        return usePrimaryKey;
    }

    public void setDownloadManagerRequestId(long downloadManagerRequestId) {
        this.downloadManagerRequestId = downloadManagerRequestId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The status id and its timestamp are updated together, so status ordering follows the latest
     * change.
     */
    public void setStatus(ApkDeliveryStatus status) {
        this.status = status.getId();
        statusLastModified = System.currentTimeMillis();
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void incrementRetryCounter() {
        ++retryCounter;
    }

    @Override
    public String toString() {
        // Shows the package name and the status from getStatus, for logging.
        return packageName + " [" + getStatus() + "]";
    }
}
