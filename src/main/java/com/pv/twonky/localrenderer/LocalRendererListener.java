/*
 * Declares the callbacks a listener gets about a LocalRenderer. There is one per tracked property,
 * and each passes the renderer with the previous and new value, except the error callback, which
 * passes only the new error status. The per-property callbacks match the fields of
 * LocalRendererState.
 */
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaResource;

import java.util.Set;

public interface LocalRendererListener {
	void onMuteChanged(LocalRenderer renderer, boolean oldValue, boolean newValue);
	
	void onLoudnessChanged(LocalRenderer renderer, boolean oldValue, boolean newValue);
	
	void onVolumeChanged(LocalRenderer renderer, int oldValue, int newValue);

	void onBrightnessChanged(LocalRenderer renderer, int oldValue, int newValue);
	
	void onContrastChanged(LocalRenderer renderer, int oldValue, int newValue); 

	/**
	 * Unlike the other callbacks, this one carries whole LocalRendererState snapshots, so a
	 * listener can compare every property at once.
	 */
	void onStateChanged(LocalRenderer renderer, LocalRendererState oldValue, LocalRendererState newValue);
	
	void onCurrentItemChanged(LocalRenderer renderer, MediaResource oldValue, MediaResource newValue);
	
	void onNextItemChanged(LocalRenderer renderer, MediaResource oldValue, MediaResource newValue);

	/**
	 * Notify subscribers when the set of available actions has changed.
	 */
	void onAvailableActionsChanged(LocalRenderer renderer, Set<RendererAction> oldValue, Set<RendererAction> newValue);
	
	void onDurationChanged(LocalRenderer renderer, long oldValue, long newValue);
	
	void onContentLengthChanged(LocalRenderer renderer, long oldValue, long newValue);

	void onStatusChanged(LocalRenderer renderer, RendererStatus oldValue, RendererStatus newValue);
	
	void onParentalRatingChanged(LocalRenderer renderer, int oldValue, int newValue);

	void onBufferingChanged(LocalRenderer renderer, int oldValue, int newValue);
	
	/**
	 * No previous value is given here, so a listener that needs it must keep the last error
	 * itself.
	 */
	void onErrorStateChanged(LocalRenderer renderer, RendererErrorStatus error);
}
