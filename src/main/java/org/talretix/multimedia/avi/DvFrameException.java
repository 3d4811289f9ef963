/*
 * A checked exception whose four constructors forward the message and cause unchanged to the
 * matching Exception constructors.
 */
package org.talretix.multimedia.avi;

/**
 * General exception for DV frame problems.
 */
public class DvFrameException extends Exception {
	public DvFrameException() {
		super();
	}

	public DvFrameException(String message) {
		super(message);
	}

	public DvFrameException(String message, Throwable cause) {
		super(message, cause);
	}

	public DvFrameException(Throwable cause) {
		super(cause);
	}
}
