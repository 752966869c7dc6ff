package com.ironsource.appcloud.analytics;

/**
 * The string values are the keys written into hit params. Changing one changes the key that goes
 * out.
 */
interface DataSchemeConstants {

	/**
	 * Resolves to "com.ironsource.appcloud.analytics.KEY_DESTINATION_TABLE". PrepareEventReport
	 * strips it from event params.
	 */
	String DESTINATION_TABLE_KEY = DataSchemeConstants.class.getPackage().getName() + ".KEY_DESTINATION_TABLE";

	interface CommonColumns {

		String DATE_TIME = "dt";

		String UTC_OFFSET = "utco";

		String CUSTOM_DIMENSION_PREFIX = "cd";

		/**
		 * A MessageFormat pattern: index 5 gives "cd5".
		 */
		String CUSTOM_DIMENSION = CUSTOM_DIMENSION_PREFIX + "{0}";
	}

	interface EventColumns {
		/* Event UID */
		String EVENT_ID = "eid";
		/**
		 * Reference to user
		 */
		String USER_CHANGE_ID = "ucid";
		/**
		 * Reference to session
		 */
		String SESSION_CHANGE_ID = "scid";
		/**
		 * EventCategory
		 */
		String CATEGORY = "ec";
		/**
		 * EventAction
		 */
		String ACTION = "ea";
		/**
		 * EventLabel
		 */
		String LABEL = "el";
		/**
		 * The tracker's screen name
		 */
		String PAGE_VIEW = "pv";
		/**
		 * EventValue
		 */
		String VALUE = "ev";

	}


	interface UserColumns {

        String ID = "uid";
        /** Data source name */
        String SOURCE = "src";

		String CUSTOMER = "c";

		String BRAND = "b";

		/**
		 * A/B test ID.
		 */
		String TEST_ID = "abt";

		/**
		 * Defines the environment context.
		 */
		String ENVIRONMENT = "e";

        String UNIQUE_DEVICE_ID = "udid";

		String UNIQUE_USER_ID = "uuid";


		String PRODUCT = "pr";
		/**
		 * The version code of the product that produced the event
		 */
		String PRODUCT_VERSION_CODE = "prvc";
		/**
		 * The version name of the product that produced the event
		 */
		String PRODUCT_VERSION_NAME = "prvn";

		String CARRIER_PRODUCT = "p";

		String CARRIER_PRODUCT_VERSION_CODE = "pvc";

		String CARRIER_PRODUCT_VERSION_NAME = "pvn";

        String DEVICE_MANUFACTURER = "dma";
        String DEVICE_MODEL = "dmo";
        String OS = "os";
        String OS_VERSION = "osv";
        String OS_API_LEVEL = "osal";
        String LOCALE = "l";
		/**
		 * Screen resolution
		 */
		String RESOLUTION = "res";
		/**
		 * CPU abi
		 */
		String CPU = "cpu";
		/**
		 * Total device RAM
		 */
		String RAM = "ram";
		/**
		 * Total storage
		 */
		String STORAGE = "s";
		/**
		 * Referrer which is retrieved during install
		 */
		String REFERRER = "ref";
		String CHANGE_ID = "cid";



	}

	interface SessionColumns {
		String ID = "sid";

		String AB_TEST_ID = "abtid";

		String AB_TEST_GROUP = "abtg";

		/**
		 * Same string as UserColumns.CHANGE_ID. The two belong to different tables.
		 */
		String CHANGE_ID = "cid";

		String AVAILABLE_STORAGE = "ast";
	}

	interface Tables {

		String PRODUCTION_SCHEME = "appcloud";

		String DEV_SCHEME = "appcloud_dev";

		String TABLE_SEPARATOR = ".";

		/**
		 * Fixed when this interface is first initialized, so DEBUG must be set before any table
		 * name is read. Example: "appcloud.ac_e" in production, "appcloud_dev.ac_e" in debug.
		 */
		String SCHEME = AppCloudAnalytics.DEBUG
		                ? DEV_SCHEME : PRODUCTION_SCHEME;

		String TABLE_EVENTS = SCHEME + ".ac_e";

		String TABLE_USERS = SCHEME + ".ac_u";

		String TABLE_SESSIONS = SCHEME + ".ac_s";

	}
}
