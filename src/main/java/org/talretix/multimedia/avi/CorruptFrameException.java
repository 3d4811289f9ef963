package org.talretix.multimedia.avi;

/**
 * Indicates a generic failure reading frame data. This exception represents
 * something more serious than losing or missing frame data, as if for some
 * reason all the data is there but it's just corrupted.
 */
public class CorruptFrameException extends DvFrameException {
	/**
	 * Shares DvFrameException with DvDataMissingException, so one catch of the parent handles
	 * both.
	 */
	public CorruptFrameException() {
		super();
	}
	
	public CorruptFrameException(final String s) {
		super(s);
	}
	
	public CorruptFrameException(final String s, final Throwable e) {
		super(s, e);
	}
	
	public CorruptFrameException(final Throwable e) {
		super(e);
	}
}
