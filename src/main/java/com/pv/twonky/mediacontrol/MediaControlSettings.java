package com.pv.twonky.mediacontrol;

import com.pv.util.TextUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to extract settings needed in order to initialize the MediaControl class.
 */
public class MediaControlSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Tag string for logging */
	private static final String TAG = "MediaControlSettings";

	/**
	 * Defaults used by the no-argument constructor: DEBUG level and only SYSTEM messages.
	 */
	private LogLevel mLogLevel = LogLevel.DEBUG;
	/**
	 * Each instance holds its own set, which the setters clear and refill in place.
	 */
	private EnumSet<LogSource> mLogSources = EnumSet.of(LogSource.SYSTEM);
	private String mUserAgent = null;
	private MediaFusionReporting mReporting = null;

	/**
	 * Static, so every instance shares one map: a setting added through any instance is seen by
	 * all of them and survives until removed with a null value.
	 */
	private static final Map<String, String> mExtras = new HashMap<String, String>();

	/**
	 * Creates an instance
	 */
	public MediaControlSettings() {
	}

	/**
	 * Creates an instance initialized with the provided values.
	 * 
	 * @param logLevel
	 *        the log level
	 * @param logSources
	 *        the category of messages to log
	 */
	public MediaControlSettings(final LogLevel logLevel, final Collection<LogSource> logSources) {
		// The setters apply their null handling here too, so a null level becomes CRITICAL and a
		// null collection leaves no sources.
		setLogLevel(logLevel);
		setLogSources(logSources);
	}

	/**
	 * Creates an instance initialized with the provided values.
	 * 
	 * @param logLevel
	 *        the log level
	 * @param logSources
	 *        the categories of messages to log
	 */
	public MediaControlSettings(final LogLevel logLevel, final LogSource... logSources) {
		setLogLevel(logLevel);
		setLogSources(logSources);
	}

	/**
	 * Sets the log message level.
	 * 
	 * @param logLevel
	 *        one of the available values of LogLevel
	 */
	public void setLogLevel(final LogLevel logLevel) {
		// A null level maps to CRITICAL, the least verbose level, rather than keeping the previous
		// value.
		mLogLevel = logLevel == null ? LogLevel.CRITICAL : logLevel;
	}

	/**
	 * Sets the logging category.
	 * 
	 * @param logSources
	 *        a variable number of log categories.
	 */
	public void setLogSources(final LogSource... logSources) {
		// Clearing first makes this a replace, not a merge; a null or empty argument leaves the
		// set empty.
		mLogSources.clear();
		if (logSources != null)
			for (final LogSource i : logSources)
				mLogSources.add(i);
	}

	/**
	 * Sets the logging category.
	 * 
	 * @param logSources
	 *        the category of messages to log
	 */
	public void setLogSources(final Collection<LogSource> logSources) {
		// Same replace semantics as the varargs overload; duplicates in the collection collapse in
		// the set.
		mLogSources.clear();
		if (logSources != null) mLogSources.addAll(logSources);
	}

	/**
	 * Client application version. This string will be embedded within UserAgent field of HTTP headers.
	 * 
	 * @param userAgent
	 *        the client application version
	 */
	public void setUserAgent(final String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * Sets the MediaFusion reporting policy.
	 */
	public void setMediaFusionReporting(final MediaFusionReporting reporting) {
		mReporting = reporting;
	}

	/**
	 * Returns the logging category.
	 * 
	 * @return the categories of logs to be emitted.
	 */
	public EnumSet<LogSource> getLogSources() {
		// Returns the live set, so changes made by the caller change these settings.
		return mLogSources;
	}

	/**
	 * Returns the log level
	 * 
	 * @return the log level
	 */
	public LogLevel getLogLevel() {
		return mLogLevel;
	}

	/**
	 * Returns the application user agent
	 * 
	 * @return the client application version
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * Returns the MediaFusion reporting policy.
	 */
	public MediaFusionReporting getMediaFusionReporting() {
		return mReporting;
	}

	/**
	 * Gets the initialization properties previously added by {@link #addSetting}
	 * 
	 * @return the initialization properties
	 */
	Map<String, String> extraProperties() {
		// Exposes the shared static map itself, not a copy.
		return mExtras;
	}

	/**
	 * Adds a new initialization property, or removes it when the value is {@code null}.
	 * 
	 * @param key
	 *        the property name
	 * @param value
	 *        the property value
	 */
	public void addSetting(final String key, final String value) {
		// The key is checked before any change to the map; a null value below means remove, not
		// store.
		TextUtils.checkString(key);
		if (value == null)
			mExtras.remove(key);
		else
			mExtras.put(key, value);
	}

	/**
	 * MediaFusion reporting policy.
	 */
	public enum MediaFusionReporting {

		/** report everything */
		ALL(15),

		/** report nothing */
		NONE(0);

		/**
		 * Property name under which the reporting code is passed.
		 */
		final static String KEY = "enablereporting";

		private final int mCode;

		MediaFusionReporting(final int code) {
			mCode = code;
		}

		int getCode() {
			return mCode;
		}
	}

	/**
	 * The category of messages to log.
	 */
	public enum LogSource {

		/** activate system messages */
		SYSTEM(0),

		/** activate message from the service discovery */
		SSDP(1),

		/** activate message from the local database access task */
		DB(2),

		/** activate message from the communications task */
		HTTP(3),

		/** activate message from the clients management task */
		CLIENT(4),

		/** activate message from the eventing task */
		EVENTING(5),

		/** activate message from the xml parsing task */
		XML(6),

		/** activate message from plugins */
		PLUGIN(7),

		/** activate message from the media scanner */
		SCAN(8),

		/** activate message from the renderer management task */
		RMEDIA(9),

		/** activate message from the MediaFusion agent */
		MEDIAFUSION(10),

		/** activate message from the CGI request */
		CGI(11),

		/** activate message from the linking protocol */
		LINKPROT(12),

		/** activate message from the tuner */
		TUNER(13),

		/** activate message from the proxy */
		PROXY(14),

		/** reserved */
		RESERVED_32768(15),

		/** reserved */
		RESERVED_65536(16),

		/** reserved */
		RESERVED_131072(17);

		private int mSource;

		/**
		 * Constructor used to initialize enum elements
		 * 
		 * @param bitNum
		 *        the bit index in the log message binary code
		 */
		LogSource(final int bitNum) {
			// Stores a mask, not the index: HTTP(3) gives 1 << 3 = 8, and RESERVED_131072(17)
			// gives 131072.
			mSource = 1 << bitNum;
		}

		/**
		 * Coverts a list of enums categories to binary representation
		 * 
		 * @param sources the selected categories of messages to be logged
		 * @return an int with the bit corresponding to the log categories set.
		 */
		public static int getCode(final LogSource... sources) {
			// The bits are ORed, so repeated sources count once; for SSDP and HTTP the result is 2
			// | 8 = 10, and a null or empty input gives 0.
			int tmp = 0;
			if (sources != null)
				for (final LogSource i : sources)
					tmp |= i.mSource;
			return tmp;
		}

		/**
		 * @param sources the selected categories of messages to be logged
		 * @return an int with the bit corresponding to the log categories set
		 */
		public static int getCode(final Collection<LogSource> sources) {
			int tmp = 0;
			if (sources != null)
				for (final LogSource i : sources)
					tmp |= i.mSource;
			return tmp;
		}

		/**
		 * Do just the opposite, it takes a binary code and creates an enum set
		 * 
		 * @param sources
		 *        the binary code of the selected categories
		 * @return a set with the selected categories of messages
		 */
		public static EnumSet<LogSource> getSources(final int sources) {
			// Inverse of getCode: 10 yields {SSDP, HTTP}. Bits above 17 are ignored, and 0 yields
			// an empty set.
			final EnumSet<LogSource> tmp = EnumSet.noneOf(LogSource.class);
			for (final LogSource i : values()) {
				if ((i.mSource & sources) != 0) tmp.add(i);
			}
			return tmp;
		}
	}

	/**
	 * List of log levels.
	 */
	public enum LogLevel {

		/** unknown level. */
		UNKNOWN(-1),

		/** debug messages. */
		DEBUG(0),
		/** trace messages. */
		TRACE(1),

		/** regular messages. */
		NORMAL(2),

		/** regular messages and warnings. */
		WARNINGS(3),

		/** errors. */
		ERRORS(4),

		/** only critical problems will be logged. */
		CRITICAL(5);

		private int mLevel;

		/**
		 * Constructor used to initialize enum elements
		 * 
		 * @param level
		 */
		LogLevel(final int level) {
			mLevel = level;
		}

		/**
		 * Gets the value of the level member
		 * 
		 * @return the int associated with this log level
		 */
		int getLevel() {
			return mLevel;
		}

		/**
		 * An int that matches no level yields UNKNOWN rather than null or an exception.
		 */
		static LogLevel toLogLevel(final int logLevel) {
			for (final LogLevel i : values())
				if (i.mLevel == logLevel) return i;
			return UNKNOWN;
		}
	};
}
