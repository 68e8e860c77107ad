/*
 * Holds a value snapshot of a local renderer: transport status, error flags, duration, content
 * length, volume and picture levels, the current and next media items, and the set of available
 * actions. The fields are package-private, so code in this package fills them in while outside
 * code reads them through getters. getImmutableState turns any instance, including a subclass,
 * into a plain LocalRendererState, and NullState is the default snapshot. equals and hashCode
 * compare snapshots field by field, and the hash is computed once and cached.
 */
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.ObjectUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class LocalRendererState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default snapshot: STOPPED, error status OK, all numbers zero, no flags set, no items and an
	 * empty action set.
	 */
	static final LocalRendererState NullState = new LocalRendererState();	

	RendererStatus status = RendererStatus.STOPPED;

	RendererErrorStatus mErrorStatus = RendererErrorStatus.OK;
	boolean error;
	long duration;
	long contentLength;
	int parentalRating;
	int volume;
	boolean muted;
	int contrast;
	int brightness;
	int bufferpercent;
	boolean loudness;
	MediaResource mCurrentItem;
	MediaResource mNextItem;
	
	/**
	 * Cached hash where 0 means not computed yet; being transient, it is 0 again after
	 * deserialization, so it gets recomputed.
	 */
	transient int mHashCode;
	
	/**
	 * Backing set of actions; readOnlyAvailableActions is an unmodifiable view of it, handed out
	 * by getAvailableActions.
	 */
	EnumSet<RendererAction> availableActionsEnumSet;
	
	Set<RendererAction> readOnlyAvailableActions;
	
	/**
	 * Returns the argument itself when its runtime class is exactly LocalRendererState, and
	 * otherwise a plain copy made by the copy constructor, so the result is never a subclass
	 * instance.
	 */
	static LocalRendererState getImmutableState(LocalRendererState state) {
		if(state.getClass() == LocalRendererState.class)
			return state;
		else
			return new LocalRendererState(state);
	}
	
	LocalRendererState() {
		this(null);
	}
	
	/**
	 * When other is null, only the field defaults and a fresh empty action set remain; otherwise
	 * the cached hash is copied along with the fields it was computed from.
	 */
	private LocalRendererState(LocalRendererState other) {
		
		if(other != null) {
			status = other.status;
			error = other.error;
			duration = other.duration;
			contentLength = other.contentLength;
			parentalRating = other.parentalRating;
			volume = other.volume;
			muted = other.muted;
			contrast = other.contrast;
			brightness = other.brightness;
			bufferpercent = other.bufferpercent;
			loudness = other.loudness;
			mCurrentItem = other.mCurrentItem;
			mNextItem = other.mNextItem;
			mHashCode = other.mHashCode;
			mErrorStatus = other.mErrorStatus;
		}
		
		// A plain source shares its action set and view, while a subclass source has its actions
		// copied into a new EnumSet, so later changes to the subclass's set do not show through.
		if(other != null && other.getClass() == LocalRendererState.class) {
			availableActionsEnumSet = other.availableActionsEnumSet;
			readOnlyAvailableActions = other.readOnlyAvailableActions;
		} else {
			availableActionsEnumSet = EnumSet.noneOf(RendererAction.class);
			if(other != null)
				availableActionsEnumSet.addAll(other.availableActionsEnumSet);
			readOnlyAvailableActions = Collections.unmodifiableSet(availableActionsEnumSet);
		}
	}
	
	public RendererStatus getStatus() {
		return status;
	}

	public boolean hasError() {
		return error;
	}

	public long getDuration() {
		return duration;
	}

	public long getContentLength() {
		return contentLength;
	}

	public int getParentalRating() {
		return parentalRating;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isMuted() {
		return muted;
	}

	public int getContrast() {
		return contrast;
	}
	
	public int getBrightness() {
		return brightness;
	}

	public int getBufferPercent() {
		return bufferpercent;
	}

	public boolean isLoud() {
		return loudness;
	}

	public Set<RendererAction> getAvailableActions() {
		return readOnlyAvailableActions;
	}

	public MediaResource getCurrentItem() {
		return mCurrentItem;
	}

	public MediaResource getNextItem() {
		return mNextItem;
	}

	public RendererErrorStatus getErrorStatus() {
		return mErrorStatus;
	}

	@Override
	public int hashCode() {
		// Mixes the fields with the usual multiplier of 31. Longs fold their high 32 bits into the
		// low ones, so a contentLength of 2^32 + 5 gives 1 ^ 5 = 4. Booleans add 1231 for true and
		// 1237 for false.
		if(mHashCode == 0) {
			final int prime = 31;
			
			mHashCode = availableActionsEnumSet.hashCode();
			mHashCode = prime * mHashCode + brightness;
			mHashCode = prime * mHashCode + (int) (contentLength ^ (contentLength >>> 32));
			mHashCode = prime * mHashCode + contrast;
			mHashCode = prime * mHashCode + (int) (duration ^ (duration >>> 32));
			mHashCode = prime * mHashCode + ((error == false) ? 1237 : 1231);
			mHashCode = prime * mHashCode + ((loudness == false) ? 1237 : 1231);
			mHashCode = prime * mHashCode + ((mCurrentItem == null) ? 0 : mCurrentItem.hashCode());
			mHashCode = prime * mHashCode + ((mNextItem == null) ? 0 : mNextItem.hashCode());
			mHashCode = prime * mHashCode + ((muted == false) ? 1237 : 1231);
			mHashCode = prime * mHashCode + ((status == null) ? 0 : status.hashCode());
			mHashCode = prime * mHashCode + volume;
			mHashCode = prime * mHashCode + bufferpercent;
			mHashCode = prime * mHashCode + parentalRating;
			
			// 0 marks "not computed yet"
			if(mHashCode == 0)
				mHashCode = -1;
		}
		
		return mHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LocalRendererState))
			return false;
		LocalRendererState other = (LocalRendererState) obj;
		
		// The hash codes, cached on both sides, act as a quick reject before the field-by-field
		// comparisons.
		if(other.hashCode() != hashCode())
			return false;
		else if (status != other.status)
			return false;
		if (error != other.error)
			return false;
		if (duration != other.duration)
			return false;
		if (contentLength != other.contentLength)
			return false;
		if (parentalRating != other.parentalRating)
			return false;
		if (volume != other.volume)
			return false;
		if (muted != other.muted)
			return false;
		if (loudness != other.loudness)
			return false;
		if (brightness != other.brightness)
			return false;
		if (bufferpercent != other.bufferpercent)
			return false;
		if (contrast != other.contrast)
			return false;
		
		if (!ObjectUtils.equal(mCurrentItem, other.mCurrentItem))
			return false;
		
		if (!ObjectUtils.equal(mNextItem, other.mNextItem))
			return false;

		if (!availableActionsEnumSet.containsAll(other.availableActionsEnumSet))
			return false;
		if(mErrorStatus != other.mErrorStatus)
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		return "State [status=" + status + ", error=" + error + ", duration=" + duration + ", contentLength="
				+ contentLength + ", rating=" + parentalRating + ", volume=" + volume + ", muted="
				+ muted + ", contrast=" + contrast + ", brightness=" + brightness + ", bufferpercent=" + bufferpercent
				+ ", loudness=" + loudness + ", readOnlyAvailableActions=" + readOnlyAvailableActions
				+ ", availableActionsEnumSet=" + availableActionsEnumSet +
				", mCurrentItem=" + mCurrentItem +
				", mNextItem=" + mNextItem +
				"]";
	}
}
