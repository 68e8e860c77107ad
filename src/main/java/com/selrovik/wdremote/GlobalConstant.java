/*
 * Holds the app's shared constants in nested static classes grouped by feature, plus a DeviceState
 * enum; nothing here has behaviour or mutable state. Most groups pair string keys used to store or
 * read values with numeric limits, intervals and ids, while WDTVAPI and USBDriveConstants keep
 * JSON request bodies sent to the device. The USB templates contain angle-bracket placeholders
 * whose exact spellings are kept as the token constants at the end of that class, so a caller
 * fills a template by replacing each token with a real value before sending it.
 */
package com.selrovik.wdremote;

public class GlobalConstant {
	public static class DeviceConstant {

		/********  DEVICE TYPE ************/

		public static final int WD_TV_LIVE_HUB_AND_COMMON_DEVICE_TYPE = 2;
		/**
		 * Type codes are not contiguous, 2 and then 4 to 6; no constant here takes the value 3, so
		 * a loop over a numeric range of types would meet a gap.
		 */
		public static final int WD_TV_LIVE_TYPE = 4;
		public static final int WD_TV_LIVE_OLD = 5;
		public static final int WD_TV_LIVE_PLAY = 6;

					/******** DEVICE MODEL ************/

		public static final String WD_TV = "WD TV";
		public static final String WD_TV_PLAY = "WD TV Play";
		public static final String WD_TV_LIVE = "WD TV Live";
		public static final String WD_TV_LIVE_PLUS = "WD TV Live Plus";
		public static final String WD_TV_LIVE_HUB = "WD TV Live Hub";
		public static final String WD_TV_LIVE_HD = "WD TV HD Live";
        /**
         * Suffix text that begins with the dash and no leading space, so any separating space must
         * come from the text it is joined to.
         */
        public static final String DEVICE_IN_USE = "- currently in use";
        public static final int DEVICES_MIN_COUNT = 20;

	}

	public static class GestureConstant {
		public static final int SWIPE_MIN_DISTANCE = 20;

		/*
    	 * Using Swipe Action with minimum hold time (time delay between single touch) or moving.
    	 * Supports one or two touch point.
    	 */
		public static final int SWIPE_MIN_HOLD_TIME = 300;

		public static final int SWIPE_MAX_TOUCHPOINTS = 2;

		/**
		 * The title and description keys have the same text as those in VersionConstant, so a map
		 * keyed by either group reads the same entries.
		 */
		public static final String GESTURE_TITLE = "title";
		public static final String GESTURE_DESCRIPTION = "description";
		public static final String GESTURE_ICON = "icon";

	}

	public static class KeyboardConstant {
		public static final String KEYBOARD_KEY = "keyboard";
		public static final String KEYBOARD_STRING = "string";
		public static final String KEYBOARD_CURSOR_POSITION = "cursor_position";
		public static final String KEYBOARD_TYPE = "keyboard_type";
		public static final String KEYBOARD_TYPE_NATIVE = "native";
		public static final String KEYBOARD_TYPE_UNKNOWN = "unknown";
		public static final String KEYBOARD_TYPE_UNSUPPORTED = "unsupported";

		/**
		 * Control codes for the keyboard actions; all six values differ, so one int identifies one
		 * action.
		 */
		public static final int KEYBOARD_CANCEL = 0x1b;
		public static final int KEYBOARD_SUBMIT = 0x0d;
		public static final int KEYBOARD_BACKSPACE = 0x7f;
		public static final int KEYBOARD_CLEAR_FIELD = 0x03;
		public static final int KEYBOARD_LEFT_CURSOR = 0x4c;
		public static final int KEYBOARD_RIGHT_CURSOR = 0x56;

		public static final int SHOW_SOFT_INPUT = 0x0000;
		public final static int HIDE_SOFT_INPUT = 0x0001;
	}

	public static class VolumeConstant {
		public static final String MUTED_KEY = "muted";
		public static final String VOLUME_KEY = "volume";
		public static final int VOLUME_MAX_VALUE = 100;
	}

	public static class ButtonConstant {
		/**
		 * Button ids run from 0 to 8 without gaps or repeats, so they can index a nine-element
		 * array, and renumbering any of them changes that mapping.
		 */
		public static final int HOME = 0;
		public static final int BACK = 1;
		public static final int UP = 2;
		public static final int LEFT = 3;
		public static final int OK = 4;
		public static final int RIGHT = 5;
		public static final int PREPAGE = 6;
		public static final int NEXTPAGE = 7;
		public static final int DOWN = 8;
	}

	public static class VersionConstant {
		/**
		 * Shares the value 2 with WEB_REMOTE_VERSION_ALLOW_MEDIA but is a separate constant, so
		 * changing one leaves the other as it is.
		 */
		public static final int ACCEPTABLE_FIRMWARE_VERSION = 2;
		public static final String VERSION_TITLE = "title";
		public static final String VERSION_DESCRIPTION = "description";
		public static final String VERSION_KEY = "version";
        public static final String FIRMWARE_VERSION_KEY = "firmware_version";
        public static final String WEBREMOTE_VERSION_KEY = "webremote_version";
        public static final String MOBILE_VERSION_KEY = "mobile_access_version key";
        public static final String NEW_FIRMWARE_VERSION = "new_firmware_version";
        public static final String NEW_FIRMWARE_RELEASE_NOTES = "new_firmware_release_notes";
        public static final String DEVICE_NAME = "device_name";
        public static final String MODEL_NAME = "model_name";
        public static final String MODEL_DESCRIPTION = "model_description";
        public static final String SERIAL_NUMBER = "serial_number";
        /**
         * UDN is upper case while the other keys are lower case, and string keys match
         * case-sensitively.
         */
        public static final String UDN = "UDN";
        public static final String VERSION_URL = "{'version':''}";
		public static final String VERSION_VALUE = "";
		/**
		 * Same text as the top-level VALUE_UNKNOWN, though the two are separate constants.
		 */
		public static final String VERSION_DESCRIPTION_UNKNOWN = "Unknown";
		public static final int VERSION_DESCRIPTION_LENGTH = 15;
		public static final int WEB_REMOTE_VERSION_ALLOW_MEDIA = 2;
	}

    public static class RemoteConstant {
        public static final int ONE_DEVICE = 1;
        public static final int SET_HANDLE = 2;
        /**
         * Holds 37 strings in a fixed order; the third entry is two backslash characters because
         * each is escaped in the Java source, and reordering the array changes which string any
         * position yields.
         */
        public static final String[] REMOTE_VALUE = {"w", "o", "\\\\", ",",
                        "[", "t", "]", "H", "p", "I", "T",
                        "u", "G", "l", "n", "r", "U", "d", "D",
                        "M", "s", "x", "y", "z", "A", "1",
                        "2", "3", "4", "5", "6", "7", "8",
                        "9", "0", "E", "X"};
        public static final int VALUE = -1;

        /**
         * Reference sizes as width and height pairs, both with height greater than width; as
         * doubles they keep fractions when divided, for example 720 / 480 = 1.5 rather than 1.
         */
        public static final double HDPI_WIDTH = 480;

        public static final double HDPI_HEIGHT = 800;

        public static final double X_LARGE_WIDTH = 800;

        public static final double X_LARGE_HEIGHT = 1280;
        
        /**
         * Shorter than GestureConstant.SWIPE_MIN_HOLD_TIME, 250 against 300; the two are separate
         * values and do not follow each other.
         */
        public static final int SWIPE_HOLD_INTERVAL = 250;
        
     // We are using http URL connection
     	public static final String HTTP = "http:";
     	// We are accessing port 3388 for our connection
     	public static final String PORT = ":3388";
     	// Path of the WDTVBox
     	public static final String URL_PATH = "cgi-bin/toServerValue.cgi";
     	/**
     	 * STATE_CODE and EQUAL_KEY carry their own spaces, so joining them with a value reads as a
     	 * label, for example STATE_CODE + 200 gives State Code = 200.
     	 */
     	public static final String SUCCESS_KEY = "success";
     	public static final String STATE_CODE = "State Code = ";
     	public static final String POST_KEY = "post_key";
     	public static final String POST_VALUE = "post_value";
     	public static final String EQUAL_KEY = " = ";
    	public static final String REMOTE_KEY = "remote";
    	/**
    	 * As an activity request code it must differ from any other request code the same activity
    	 * uses, so the voice result can be told apart.
    	 */
    	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    }

    public static class ServiceConstant {
    	public static final String SERVICES_KEY = "services";
    	public static final String DESCRIPTION_KEY = "description";
    	public static final String IMAGE_1_KEY = "tn109x109s1";
    	public static final String IMAGE_2_KEY = "tn253x151s1";
    	public static final String NAME_KEY = "name";
    	public static final String SERVICE_KEY  = "service";
    	public static final String IMAGE_URL_KEY = "image_url";
    	public static final String OPTION_KEY_MAPPING_SERVICE = "keyMappingGet";
    	/**
    	 * Every icon size is 138, so the per-generation constants and the generic ones currently
    	 * give the same square.
    	 */
    	public static final int SERVICE_ICON_HEIGHT_GEN_1 = 138;
        public static final int SERVICE_ICON_HEIGHT_GEN_2 = 138;
        public static final int SERVICE_ICON_WIDTH_GEN_1 = 138;
        public static final int SERVICE_ICON_WIDTH_GEN_2 = 138;
        
        public static final int SERVICE_ICON_HEIGHT = 138;
        public static final int SERVICE_ICON_WIDTH = 138;
        public static final int LOAD_ITEM = 889;

        // Hierarchical service support
    	public static final String SERVICE_CONTENT_URL = "content_url";
    	public static final String SERVICE_CONTENT_CATEGORY = "content_category";
    	public static final String SERVICE_ID_KEY = "service_id";
    	public static final String SERVICE_MIME_TYPE = "mime_type";
    	public static final String SERVICE_PROTOCOL_INFO = "protocol_info";
    	public static final String SERVICE_CONTENT_THUMBNAIL = "thumbnail_url";
    	public static final String SERVICE_CONTENT_POSITION = "content_position";
    	
    }

	//	WD TV API request bodies
	public static class WDTVAPI {

        /**
         * Complete JSON bodies sent as they are; the manual and auto bodies differ only in the
         * setGetContentInfo value.
         */
        public static final String SET_GET_CONTENT_MANUAL = "{\"media\":{\"setGetContentInfo\":\"Manual\"}}";
        public static final String SET_GET_CONTENT_AUTO = "{\"media\":{\"setGetContentInfo\":\"Auto\"}}";
	    public static final String PING = "{\"{\"status\":{\"media_db\":\"\"}}\":\"{\"status\":{\"media_db\":\"\"}}\"}";
	    public static final String GET_MEDIA_STATUS = "{\"status\":{\"media_db\":\"\"}}";
	    public static final String GET_STATUS = "{\"status\":{\"stream\":\"false\"}}";

	}

    public static class NetworkConstant {

        /**
         * Connect and socket timeouts are kept apart even though they are equal, and each fast
         * variant is far shorter than its normal value, 300 against 8000.
         */
        public static final int CONNECT_TIMEOUT = 8000;
        public static final int CONNECT_TIMEOUT_FAST = 300;
        public static final int SOCKET_TIMEOUT = 8000;
        public static final int SOCKET_TIMEOUT_FAST = 300;
        /**
         * Sleep intervals for the two status grabbers, with media status pausing longer, 5000
         * against 3000.
         */
        public static final int STATUS_GRABBER_SLEEP_INTERVAL = 3000;
        public static final int MEDIA_STATUS_GRABBER_SLEEP_INTERVAL = 5000;
        public static final int WDTVConnectionQueueSize = 250;
    	
    }

    public static class USBDriveConstants {

        /**
         * The only template here with no placeholder, so it is sent unchanged.
         */
        public static final String USB_DRIVE_LIST="{\"media\":{\"library\":{\"show_mount\":\"True\"}}}";

        /**
         * Offset and limit tokens sit outside quotes, so they must be replaced with bare numbers
         * such as 0 and 50 to give valid JSON; the other tokens sit inside quotes and take plain
         * text.
         */
        public static final String USB_FILE_DIR_LIST="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"recurse\":\"<RECURSE>\", \"folders\":\"False\", \"files\":\"True\", \"keyword\":\"\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\"}}}";
        public static final String USB_FILE_FOLDERS_ONLY="{\"list\":{\"path\":\"<PATH>\",\"limit\":<LIMITTOKEN>,\"content_category\":\"<CATEGORY>\",\"offset\":<OFFSETOKEN>}}";
        /**
         * CATEGORY appears twice here, so filling must replace every occurrence; String.replace
         * does, while replaceFirst would leave the second token in place.
         */
        public static final String USB_FILE_FOLDERS="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\",\"filter\":{\"group_name\":[\"<CATEGORY>\"]},\"keyword\":\"\", \"folders\":\"True\", \"recurse\":\"False\", \"files\":\"True\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}";
        public static final String USB_FILE_DURATION="{\"media\":{\"content_info\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\"}}}";
        public static final String USB_SEARCH_FILE_LIST="{\"media\":{\"content\":{\"keyword\":\"<KEYWORD>\", \"folders\":\"False\", \"recurse\":\"True\", \"files\":\"True\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}";
        public static final String USB_SEARCH_FILE_LIST_CATEGORY="{\"media\":{\"content\":{\"keyword\":\"<KEYWORD>\", \"content_category\":\"<CATEGORY>\", \"folders\":\"False\", \"recurse\":\"True\", \"files\":\"True\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}";
        /**
         * START_DATE and END_DATE fill the date range filter and must match these placeholders
         * exactly.
         */
        public static final String USB_DATE_FILE_LIST="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\", \"recurse\":\"True\", \"filter\":{\"folders\":\"False\", \"date_range\":{\"start_date\":\"<STARTDATE>\", \"end_date\":\"<ENDDATE>\"}}}}}";

        // Group API support
        public static final String USB_GROUP_LIST="{\"media\":{\"group\":{\"content_category\":\"<CATEGORY>\",\"list_item\":\"True\", \"library\":\"<PATH>\"}}}";
        public static final String USB_GROUP_CATEGORY_KEYWORD_FILE_LIST="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"keyword\":\"<KEYWORD>\", \"metadata\":\"True\", \"folders\":\"True\", \"files\":\"True\", \"recurse\":\"False\"}}}";
        /**
         * Uses both GROUP and GROUP_ITEM; the closing bracket directly after GROUP means its token
         * is not found inside the GROUP_ITEM token, so replacing one leaves the other intact.
         */
        public static final String USB_GROUP_GROUPITEM_FILE_LIST="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"filter\":{\"group\":[\"<GROUP>\"]}, \"keyword\":\"<GROUP_ITEM>\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\", \"recurse\":\"True\"}}}";
        /**
         * Carries no category, offset or limit tokens, so only PATH and KEYWORD need filling.
         */
        public static final String USB_GROUP_ALL_KEYWORD_FILE_LIST="{\"media\":{\"content\":{\"path\":\"<PATH>\", \"keyword\":\"<KEYWORD>\", \"metadata\":\"True\", \"recurse\":\"True\"}}}";
        public static final String USB_GROUP_FILE_LIST="{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"filter\":{\"group\":[\"<GROUP>\"]}, \"recurse\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\"}}}";
        public static final String USB_GROUP_ITEM_LIST="{\"media\":{\"group\":{\"content_category\":\"<CATEGORY>\",\"group_name\":\"<GROUP>\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>,\"list_item\":\"True\", \"library\":\"<PATH>\"}}}";
        /**
         * The group name is fixed text here rather than a GROUP token.
         */
        public static final String USB_GROUP_FILE_LIST_FOLDER="{\"media\":{\"group\":{\"content_category\":\"<CATEGORY>\",\"group_name\":\"Folders\",\"list_item\":\"True\",\"library\":\"<PATH>\"}}}";

        // API string's tokens
        public static final String DRIVE_LIST_TOKEN="<DRIVE_LIST>";
        public static final String CATEGORY_TOKEN="<CATEGORY>";
        public static final String PATH_TOKEN="<PATH>";
        public static final String GROUP_TOKEN="<GROUP>";
        public static final String GROUP_ITEM_TOKEN="<GROUP_ITEM>";
        public static final String KEYWORD_TOKEN="<KEYWORD>";
        public static final String LIMIT_TOKEN="<LIMITTOKEN>";
        /**
         * The spelling OFFSETOKEN, with one T, matches the templates above, so the token and the
         * templates must change together.
         */
        public static final String OFFSET_TOKEN="<OFFSETOKEN>";
        public static final String RECURSE_TOKEN="<RECURSE>";
        public static final String START_DATE="<STARTDATE>";
        public static final String END_DATE="<ENDDATE>";
    }

    public static class USBStatusConstant {
    	
    	/**
    	 * Held as a string, so status values are compared as text: a value of 09 would not match.
    	 */
    	public static final String MEDIA_STATUS_IDLE = "9";
    }

    public static class MetadataConstant {
    	public static final boolean ENABLE_FFMPEG_THUMBNAIL_GEN = true;
        public static final int SLEEP_TIME_INTERVAL = 1000;
        public static final long BACK_DROP_COUNT = 5;
    }

    public static class WalkthroughConstant {

        public static final int WALK_THROUGH_GESTURE = 6523;
        public static final int WALK_THROUGH = 6522;
    }

    public static class FolderCacheConstant {
        public static final int FOLDER_THUMBNAIL_CACHE_SIZE = 250;
        public static final int CAPACITY_SIZE = 100;
        public static final long RELEASE_EXPIRED_TIME = 180000; //3 minutes
    }
    public static class DrawerConstant
    {
        public static final boolean DRILL_DOWN_FOR_THUMBNAIL = false;
        public static final boolean OPEN_DISK_CACHE_FOR_THUMBNAIL = false;
        public static final long CLICK_INTERVAL = 1000;
        // layout position
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
        public static final int LEFT = 2;
        public static final int RIGHT = 3;
        
        // handle layout orientation
        public static final int HORIZONTAL = 1;
        /**
         * Orientation uses 0 and 1, the same numbers as TOP and BOTTOM, so positions and
         * orientations must not be stored in one field.
         */
        public static final int VERTICAL = 0;
    }

    /**
     * DEVICE_STATE_UNDEFINED comes first, so its ordinal is 0, and inserting a constant before any
     * state shifts the ordinals after it.
     */
    public enum DeviceState {
        DEVICE_STATE_UNDEFINED,
        DEVICE_NO_CONNECT,
        DEVICE_CONNECTING,
        DEVICE_CONNECTED,
        DEVICE_HELP
    }

    public static final String VALUE_UNKNOWN = "Unknown";
    public static final String CONFIG_KEY_VERSION = "version";
    public static final String SAMPLE_LICENSE = "twonkySampleLicense.zip";
}
