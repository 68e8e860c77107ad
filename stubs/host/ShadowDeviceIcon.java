/*
 * Answers a context's icon count and each icon's URL, MIME type, width and height from
 * TwonkyStandIn's string lists.
 */
package host;

import com.pv.nmc.tm_device_icon_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the natives of tm_device_icon_j in the library twonky-jni (the icons of the device
 * a context points at): a Robolectric shadow over {@link TwonkyStandIn}.
 */
@Implements(value = tm_device_icon_j.class, isInAndroidSdk = false)
public class ShadowDeviceIcon {

	@Implementation
	protected static int tm_get_device_icon_count_jni(int nContext, tm_int32_class_j nIconCount) {
		List<String[]> icons = TwonkyStandIn.icons(nContext);
		if (icons == null) {
			return TwonkyStandIn.NOT_FOUND;
		}
		nIconCount.Value = icons.size();
		return TwonkyStandIn.OK;
	}

	@Implementation
	protected static int tm_get_device_icon_info_jni(int nContext, int nIndex, tm_int32_class_j nWidth, tm_int32_class_j nHeight,
			tm_string_class_j strMimeType, tm_string_class_j strUri) {
		List<String[]> icons = TwonkyStandIn.icons(nContext);
		if (icons == null || nIndex < 0 || nIndex >= icons.size()) {
			return TwonkyStandIn.INVALID_INDEX;
		}
		String[] icon = icons.get(nIndex);
		strUri.Value = icon[0];
		strMimeType.Value = icon[1];
		nWidth.Value = TwonkyStandIn.number(icon[2]);
		nHeight.Value = TwonkyStandIn.number(icon[3]);
		return TwonkyStandIn.OK;
	}
}
