/*
 * Callbacks for changes to a renderer's playback queue. RendererContextImpl calls them from native
 * queue events, passing the context (or its wrapper) and the event's index and value.
 */
package com.pv.twonky.mediacontrol;

/**
 * Receives the changes of a renderer's queue.
 * 
 * @see RendererContext#addQueueStatusListener(QueueStatusListener)
 */
public interface QueueStatusListener {
	void onQueueCleared(RendererContext context);

	void onQueueItemAdded(RendererContext context, int index, int numAfter);

	/**
	 * RendererContextImpl passes the native event's index as destIndex and its value as srcIndex,
	 * so the destination comes first.
	 */
	void onQueueItemMoved(RendererContext context, int destIndex, int srcIndex);

	void onQueueItemRemoved(RendererContext context, int index, int numAfter);

	void onQueueItemNotSupported(RendererContext context, int index, int remaining);

	void onQueueItemPlaybackFailed(RendererContext context, int index, int remaining);

	void onQueueItemPreloadStarted(RendererContext context, int index, int remaining);

	void onQueueItemPreloadFinished(RendererContext context, int index, int remaining);

	void onQueueItemPreloadFailed(RendererContext context, int index, int remaining);

	void onQueuePlaying(RendererContext context, int index, int numRemaining);

	/**
	 * The count is the native event's index argument; its value argument is dropped.
	 */
	void onQueueShuffled(RendererContext context, int count);

	void onQueueStopped(RendererContext context);

	/**
	 * Filled from the native event's index argument; the value argument is not passed on.
	 */
	void onQueueOutOfSync(RendererContext context, int numMissingNotifications);

	void onQueueThirdPartyStop(RendererContext context, int index, int numRemaining);
}
