/*
 * Combines Android-side renderers into one CompositeLocalRenderer: one for audio and video, one
 * for images and, when it can be built, a PCS renderer for audio and video. The constructor
 * registers them in that order, and the setters forward the activity, surface and image switcher
 * to whichever renderers exist. getRendererForItem sends items whose protocol info or URL match
 * streaming formats to the PCS renderer and leaves everything else to the base class.
 */
package com.pv.twonky.localrenderer.android;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageSwitcher;

import com.pv.twonky.localrenderer.CompositeLocalRenderer;
import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.TextUtils;

/**
 * Handles playback using Android APIs.
 */
public class AndroidLocalRenderers extends CompositeLocalRenderer {
	private AndroidRenderer androidRenderer;
	private ImageRenderer imageRenderer;
	
	private SurfaceView videoSurface;
	private PCSRenderer pcsRenderer;
	
	private ImageSwitcher imageSwitcher;
	
	/**
	 * The activity argument is ignored, and audio, video and images are all enabled.
	 */
	public AndroidLocalRenderers(Context context, Activity activity) {
		this(context, true, true, true);
	}
	
	public AndroidLocalRenderers(Context context, boolean audio, boolean video, boolean images) {
		if(audio || video) {
			androidRenderer = new AndroidRenderer(audio, video, context, null);
			renderers().add(androidRenderer);
		}
		
		if(images) {
			imageRenderer = new ImageRenderer(context, ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
			renderers().add(imageRenderer);
		}
		
		// Any Throwable while building the PCS renderer leaves pcsRenderer null, and the routing
		// and forwarding code then skips it.
		if(audio || video) {
			try {
				pcsRenderer = new PCSRenderer(audio, video, context, null);
				renderers().add(pcsRenderer);
			} catch (Throwable e) {
				// allow not to load PCS libs
			}
		}
	}

	@Override
	public void setActivity(Object activity) {
		super.setActivity(activity);
		if (pcsRenderer != null)
			pcsRenderer.setActivity(activity);
	}

	/**
	 * Sets the surface used for video playback.
	 */
	public void setVideoSurfaceView(SurfaceView surface) {
		// Both video renderers get the same surface, so video can show whichever of them is
		// picked.
		videoSurface = surface;
		if(pcsRenderer != null)
			pcsRenderer.setSurface(surface);
		if(androidRenderer != null)
			androidRenderer.setSurface(surface);
	}

	public SurfaceView getVideoSurfaceView() {
		return videoSurface;
	}

	/**
	 * Needed for images.
	 */
	public void setImageSwitcher(ImageSwitcher switcher) {
		imageSwitcher = switcher;
		// imageRenderer is null when images were disabled, so the switcher is then only stored.
		if(imageRenderer != null)
			imageRenderer.setImageSwitcher(switcher);
	}

	public ImageSwitcher getImageSwitcher() {
		return imageSwitcher;
	}

	/**
	 * Returns 0 when no renderer is active or when the active one is the image renderer.
	 */
	public int getVideoHeight() {
		LocalRenderer r = getActiveRenderer();
		if(r != null) {
			if(r instanceof AndroidRenderer)
				return ((AndroidRenderer)r).getVideoHeight();
			else if(r instanceof PCSRenderer)
				return ((PCSRenderer)r).getVideoHeight();
		}
		
		return 0;
	}

	public int getVideoWidth() {
		LocalRenderer r = getActiveRenderer();
		if(r != null) {
			if(r instanceof AndroidRenderer)
				return ((AndroidRenderer)r).getVideoWidth();
			else if(r instanceof PCSRenderer)
				return ((PCSRenderer)r).getVideoWidth();
		}
		
		return 0;
	}
	
	@Override
	protected boolean isDirectItemSupported(MediaResource item) {
		// True only when the item's metadata has a direct media item and that item would be routed
		// to the PCS renderer.
		if (item != null) {
			MediaObjectMetadata metadata = item.getMediaObjectMetadata();
			item = metadata.getDirectMediaItem();
			return item != null && pcsRenderer == getRendererForItem(item);
		} else {
			return false;
		}
	}

	@Override
	protected LocalRenderer getRendererForItem(MediaResource item) {
		String protocolInfo = item.getProtocolInfo();
		String url = item.getUrl();
		String[] formats = new String[] { "m2ts", "mpeg-tts", "MPEG_TS", "MPTS", "vnd.apple.mpegurl", "video/mpeg", "AVC_MP4_BL_CIF15_AAC_520", "application/x-dtcp1" };
		String[] struris = new String[] { "isma", "ismv", ".ism/manifest", ".ism/Manifest", "isml/manifest", "isml/Manifest", ".m3u8" };

		// Protocol info is matched by substring before the URL suffix is checked, and both checks
		// need non-empty protocol info, so a URL ending in .m3u8 with empty protocol info goes to
		// the base class. endsWith is case-sensitive, which is why both spellings of manifest are
		// listed.
		if (!TextUtils.isEmpty(protocolInfo) && pcsRenderer != null) {
			for (String format : formats) {
				if (protocolInfo.contains(format))
					return pcsRenderer;
			}
			for (String format : struris) {
				if (url.endsWith(format))
					return pcsRenderer;
			}
		}
		return super.getRendererForItem(item);
	}

}
