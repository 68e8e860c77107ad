package host;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of tm_dmr_cp_j in the library twonky-jni (the renderer control point:
 * contexts, the renderer list, device metadata): a Robolectric shadow over {@link TwonkyStandIn}.
 */
@Implements(value = tm_dmr_cp_j.class, isInAndroidSdk = false)
public class ShadowDmrCp {

	@Implementation
	protected static int tm_dmrcp_create_context_jni(tm_int32_class_j context) {
		return TwonkyStandIn.createContext(true, context);
	}

	@Implementation
	protected static int tm_dmrcp_register_callback_jni(int nContext) {
		return TwonkyStandIn.registerCallback(nContext, true, true);
	}

	@Implementation
	protected static int tm_dmrcp_unregister_callback_jni(int nContext) {
		return TwonkyStandIn.registerCallback(nContext, true, false);
	}

	@Implementation
	protected static int tm_dmrcp_go_bookmark_jni(int nContext, String strBookmark) {
		return TwonkyStandIn.goBookmark(nContext, true, strBookmark);
	}

	@Implementation
	protected static int tm_dmrcp_get_bookmark_jni(int nContext, tm_string_class_j strBookmark) {
		return TwonkyStandIn.bookmark(nContext, true, strBookmark);
	}

	@Implementation
	protected static int tm_dmrcp_load_device_metadata_jni(int nContext, tm_nmc_metadataListenerInterface listener) {
		return TwonkyStandIn.loadMetadata(nContext, true, -1, listener);
	}
}
