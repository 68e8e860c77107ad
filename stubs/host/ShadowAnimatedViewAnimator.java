package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the host's (Robolectric's) own shadow of ViewAnimator, which shows a flipper's
 * child without its in and out animations, so no animation starts or ends. With this one (named in
 * robolectric.properties) the real ViewAnimator runs, as on a device: the child shown starts the
 * in animation, the one hidden the out animation, and their listeners hear them start and end
 * (e.g. the video dialog's edit page starts its search once it has slid in).
 */
@Implements(ViewAnimator.class)
public class ShadowAnimatedViewAnimator extends ShadowViewGroup {
}
