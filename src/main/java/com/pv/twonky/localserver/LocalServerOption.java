/*
 * Maps each server option to the key string it stands for, so callers can pass enum constants
 * while the server sees plain keys. toString hands out the key and fromString turns a key back
 * into its constant, so the two are inverses for any key listed here. Each constant also carries
 * an RPC flag, read through isRpcOption.
 */
package com.pv.twonky.localserver;

public enum LocalServerOption {
	
	/* Generic options */
	APP_DATA_DIRECTORY ("appdata"),
	RM_HOME_DRIVE ("rmhomedrive"),
	LANGUAGE ("language"),
	
	/* Discovery options */
	CONTENT_DIRECTORY ("contentdir"),
	CONTENT_DISCOVERY_MODE ("contentdiscoverymode"),
	IGNORE_DIRECTORY ("ignoredir"),
	COMPILATIONS_DIRECTORY ("compilationsdir"),
	ALBUM_ART_DIRECTORY ("albumartdir"),
	DISABLE_DUPLICATE_REMOVAL ("disableduplicateremoval"),
	IGNORE_DIR_WITH_FILE ("ignoredirwithfile"),
	SHARE_ITUNES ("rmadditunes"),
	ITUNES_LIBRARY ("ituneslib"),
	FRIENDLY_NAME ("friendlyname"),
	
	/* Web options */
	ENABLE_WEB_UI ("enableweb"),
	
	/* Network options */
	FOLLOW_LINKS ("followlinks"),
	DATABASE_DIRECTORY ("dbdir"), 
	RESTART_ON_NIC_CHANGE ("nicrestart"),
	HTTP_PORT ("httpport"),
	HTTP_REMOTE_PORT ("httpremoteport"),
	DYN_DNS ("dyndns"),
	IP ("ip"),
	CONTENT_BASE ("contentbase"),
	CACHE_DIR ("cachedir"),
	CACHE_MAX_SIZE ("cachemaxsize"),
	MAX_ITEMS ("maxitems"),
	STACK_SIZE ("stack_size"),
	CLEAR_CLIENTS_ON_RESTART ("clearclientsonrestart"),
	DISABLE_LOCAL_SSDP ("disablelocalssdp"),
	DISABLE_MEDIA_FUSION ("disablemediafusion"),

	/* Playback options */
	NMC_MODE ("nmcmode"),
	HTTP_SESSION_LIMIT ("httpsessionlimit"),
	SCALER_MAX_PIXELS ("scalermaxpixels"),
	CLEAR_CACHE_ON_RESTART ("clearcacheonrestart"),
	
	/* My Twonky options */
	DISABLE_FRONT_ENDS ("disablefrontends"),
	DEFAULT_VIEW ("defaultview"),
	IMPORT_DIR ("importdir"),
	DISABLE_TIME_SEEK ("disabletimeseek"),
	FLUSH_LOG_MESSAGE ("flushlogmsg"),
	STREAM_BUFFER ("streambuffer"),
	
	/* Server managed directory options */
	UPLOAD_ENABLED ("uploadenabled"),
	UPLOAD_LIMIT ("upnpuploadlimit"),
	SERVER_MANAGED_MUSIC_DIR ("servermanagedmusicdir"),
	SERVER_MANAGED_PICTURE_DIR ("servermanagedpicturedir"),
	SERVER_MANAGED_VIDEO_DIR ("servermanagedvideodir"),
	UPLOAD_MAX_FILE_SIZE ("uploadmaxfilesize"),
	UPLOAD_RESTRICTED_PROFILES ("uploadrestrictedprofiles"),
	UPLOAD_REMOVABLE_MEDIA ("rmupload"),
	
	/* Optimizer options */
	DISABLE_SLEEP_MODE ("disablesleepmode"),
	
	/* Advanced/hidden options */
	SECURE_FOLDER_PATH ("secure_folder_path"),
	MEDIA_TYPE_FILTER ("mediatypefilter"),
	PLATFORM ("platform"),
	INI_NAME ("ininame"),
	INI_PATH ("inipath"),
	READ_ONLY ("read_only"),
	SSDP_TTL ("ssdpttl"),
	ENABLE_TLS ("enabletls"),
	USER_ID ("userid"),
	
	/* Generic read only*/
	TWONKY_INFO ("twonkyinfo"),
	
	/* Generic (should not be set externally) */
	ENABLE_NMC_WEB_API ("enablenmcwebapi"),
	CLIENT_AUTO_ENABLE ("clientautoenable"),
	CODE_PAGE ("codepage"),
	SCAN_TIME ("scantime"),
	MEDIA_STATISTICS_ENABLED ("mediastatisticsenabled"),
	MEDIA_STATISTICS_DIRECTORY ("mediastatisticsdir"),
	AUTOSHARE ("rmautoshare"),
	SUPPRESS_MENU ("suppressmenu"),
	AGGREGATION ("aggregation"),
	AGGREGATION_MODE ("aggmode"),
	AUTO_UPDATE_INSTALL ("autoupdateinstall"),
	REMOTE_ACCESS ("remoteaccess"),
	REMOTE_ACCESS_FLASH ("remoteaccessflash"),
	DTCP_SESSION_LIMIT ("dtcpsessionlimit"),
	UPLOAD_DESTINATION_FRIENDLY_NAME ("uploaddestinationfriendlyname"),
	HDRL_NEXT_READY_VALUE ("hdrlnextreadyvalue"),
	ENABLE_NON_KEYFRAMES ("enablenonkeyframetstgen"),
	DISABLE_MY_TWONKY ("disablemytwonky"),
	INCLUDE_FOLDER ("includefolder"),
	ENABLER_UI_SERVER ("enableruiserver"),
	CLEAR_CLIENT_SONIC_CHANGE ("clearclientsonnicchange"),
	LIMIT_DEVDESC_RESPONSES_IP ("limit_devdesc_responses_ip"),
	LIMIT_DEVDESC_RESPONSES_UA ("limit_devdesc_responses_ua"),
	
	/* INI file only options */
	INI_IGNORE_EMBEDDED_THUMBNAILS ("ignore_embedded_thumbnails"),

	/* RPCMessage serialized options */
	FORCE_INITIAL_SCAN ("forceinitialscan");
	
	
	/**
	 * Key text compared by fromString and returned by toString; fromString returns the first
	 * constant in declaration order whose key matches, so a repeated key would make the later
	 * constant unreachable.
	 */
	private final String mValue;
	private final boolean mRpcOption;

	/**
	 * Every constant above is built with this form, so each option is marked as an RPC option.
	 */
	LocalServerOption(String option) {
		this(option, true);
	}
	
	/**
	 * Sets both the key and whether the option counts as an RPC option.
	 */
	LocalServerOption(String option, boolean mRpcOption) {
		mValue = option;
		this.mRpcOption = mRpcOption;
	}
	
	/**
	 * Returns the bare key rather than the constant name, e.g. HTTP_PORT gives "httpport", so
	 * concatenation and logging show the key.
	 */
	public String toString() {
		return mValue;
	}
	
	public boolean isRpcOption() {
		return mRpcOption;
	}
	
	/**
	 * Looks a key up by scanning values() in declaration order; the input is trimmed but matching
	 * is case sensitive, so " httpport " yields HTTP_PORT while "HTTPPORT" yields null. A null
	 * argument throws NullPointerException from trim.
	 */
	static public LocalServerOption fromString(String s) {
		for (LocalServerOption t : LocalServerOption.values()) {
			if (t.mValue.equals(s.trim()))
				return t;
		}
		// Null signals an unknown key, so callers must check for it.
		return null;
	}
}
