package org.talretix.multimedia.avi;

/**
 * Indicates that required data is missing. This generally occurs when getting
 * frame recording data, if the encoder doesn't provide a consistent stream of
 * data frames.
 */
public class DvDataMissingException extends DvFrameException {
	/**
	 * Catch this before DvFrameException to handle gaps apart from corrupt frames.
	 */
	public DvDataMissingException() {
		super();
	}
	
	public DvDataMissingException(final String s) {
		super(s);
	}
	
	public DvDataMissingException(final String s, final Throwable e) {
		super(s, e);
	}
	
	public DvDataMissingException(final Throwable e) {
		super(e);
	}
}
