/*
 * Maps a content-category number to a new status processor: 1 is music, 2 is photo and 4 is video.
 * Any other number throws IncorrectMediaException.
 */
package com.selrovik.wdremote.status;

/**
 * Selects the media status processor
 * for an incoming media type
 *
 */
public class StatusProcessorFactory {
	public static MediaStatusProcessor getProcessor(int mediaType) throws IncorrectMediaException {
		MediaStatusProcessor processor = null;
		switch(mediaType) {
		case 1:
			processor = new MusicStatusProcessor();
			break;
		case 2:
			processor = new PhotoStatusProcessor();
			break;
		case 4:
			processor = new VideoStatusProcessor();
			break;
		default:
			throw new IncorrectMediaException("incorrect media type");
		}
	
		return processor;
	}
}
