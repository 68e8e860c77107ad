package host;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of tm_nmc_common_j in the library twonky-jni (start and stop, state
 * callbacks, thumbnails, device checks): a Robolectric shadow over {@link TwonkyStandIn}.
 */
@Implements(value = tm_nmc_common_j.class, isInAndroidSdk = false)
public class ShadowNmcCommon {

	@Implementation
	protected static int nativeInit(String strCmdLine, boolean bNoServer, boolean bReserved) {
		// Only the command line is passed on; bNoServer and bReserved are not used.
		return TwonkyStandIn.init(strCmdLine);
	}

	@Implementation
	protected static int nativeExit() {
		return TwonkyStandIn.exit();
	}

	@Implementation
	protected static int enableStateCallback() {
		TwonkyStandIn.stateCallbacks(true);
		return TwonkyStandIn.OK;
	}

	@Implementation
	protected static int disableStateCallback() {
		TwonkyStandIn.stateCallbacks(false);
		return TwonkyStandIn.OK;
	}

	/** The stored thumbnail (no on-demand scaling here): the scaled size is the original size. */
	@Implementation
	protected static int getBestThumbnailUri(int nContext, int nThumbnailType, String strMimeType, int nMaxSize, boolean bIgnoreOnDemand,
			tm_string_class_j strUri, tm_int32_class_j nOriginalWidth, tm_int32_class_j nOriginalHeight,
			tm_int32_class_j nScaledWidth, tm_int32_class_j nScaledHeight) {
		// nMaxSize and bIgnoreOnDemand are not used: the first stored thumbnail of that type comes
		// back, whatever its size.
		String[] thumbnail = TwonkyStandIn.thumbnail(nContext, nThumbnailType);
		if (thumbnail == null || (strMimeType != null && !strMimeType.equals(thumbnail[1]))) {
			return TwonkyStandIn.NOT_FOUND;
		}
		strUri.Value = thumbnail[0];
		nOriginalWidth.Value = nScaledWidth.Value = TwonkyStandIn.number(thumbnail[2]);
		nOriginalHeight.Value = nScaledHeight.Value = TwonkyStandIn.number(thumbnail[3]);
		return TwonkyStandIn.OK;
	}

	@Implementation
	protected static int tm_nmc_check_device_alive_status_jni(String strDeviceId, String strDeviceType, boolean bDoServiceDiscovery,
			tm_int64_class_j nLastSeenTime, tm_boolean_class_j bAlive) {
		return TwonkyStandIn.alive(strDeviceId, strDeviceType, nLastSeenTime, bAlive);
	}
}
