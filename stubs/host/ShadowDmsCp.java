package host;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of tm_dms_cp_j in the library twonky-jni (the media server control
 * point: contexts, navigation, metadata, search, control codes): a Robolectric shadow over
 * {@link TwonkyStandIn}.
 */
@Implements(value = tm_dms_cp_j.class, isInAndroidSdk = false)
public class ShadowDmsCp {

	@Implementation
	protected static int tm_dmscp_create_context_jni(tm_int32_class_j context) {
		return TwonkyStandIn.createContext(false, context);
	}

	@Implementation
	protected static int tm_dmscp_register_callback_jni(int nContext) {
		return TwonkyStandIn.registerCallback(nContext, false, true);
	}

	@Implementation
	protected static int tm_dmscp_unregister_callback_jni(int nContext) {
		return TwonkyStandIn.registerCallback(nContext, false, false);
	}

	@Implementation
	protected static int tm_dmscp_ioctl_jni(int nContext, String ctlCode, int nSize, tm_string_class_j nOutputBuffer) {
		return TwonkyStandIn.ioctl(nContext, ctlCode, nOutputBuffer);
	}

	@Implementation
	protected static int tm_dmscp_go_bookmark_jni(int nContext, String strBookmark) {
		return TwonkyStandIn.goBookmark(nContext, false, strBookmark);
	}

	@Implementation
	protected static int tm_dmscp_go_directory_jni(int nContext) {
		return TwonkyStandIn.goDirectory(nContext);
	}

	@Implementation
	protected static int tm_dmscp_go_parent_jni(int nContext) {
		return TwonkyStandIn.goParent(nContext);
	}

	@Implementation
	protected static int tm_dmscp_go_index_jni(int nContext, int nIndex) {
		return TwonkyStandIn.goIndex(nContext, nIndex);
	}

	@Implementation
	protected static int tm_dmscp_get_index_jni(int nContext, tm_int32_class_j index) {
		return TwonkyStandIn.index(nContext, index);
	}

	@Implementation
	protected static int tm_dmscp_get_count_jni(int nContext, tm_int32_class_j nCount) {
		return TwonkyStandIn.count(nContext, nCount);
	}

	@Implementation
	protected static int tm_dmscp_get_level_jni(int nContext, tm_int32_class_j nLevel) {
		return TwonkyStandIn.level(nContext, nLevel);
	}

	@Implementation
	protected static int tm_dmscp_is_directory_jni(int nContext, tm_boolean_class_j bIsDir) {
		return TwonkyStandIn.isDirectory(nContext, bIsDir);
	}

	/** nObjectId 0: the bookmark of the current position (the selected entry). */
	@Implementation
	protected static int tm_dmscp_get_bookmark_jni(int nContext, int nObjectId, tm_string_class_j sortLevelName) {
		// nObjectId is not passed on: the bookmark is always that of the current level's selected
		// entry.
		return TwonkyStandIn.bookmark(nContext, false, sortLevelName);
	}

	@Implementation
	protected static int tm_dmscp_load_metadata_jni(int nContext, tm_nmc_metadataListenerInterface dmsCpMetadataInterface, int nItem) {
		return TwonkyStandIn.loadMetadata(nContext, false, nItem, dmsCpMetadataInterface);
	}

	@Implementation
	protected static int tm_dmscp_search_level_jni(int nContext, String bookmark) {
		return TwonkyStandIn.searchLevel(nContext, bookmark);
	}
}
