/*
 * Thrown by Avi when the RIFF, AVI or stream header is missing, or an encoding class cannot be
 * instantiated.
 */
package org.talretix.multimedia.avi;

/**
 * Indicates that the AVI file is corrupt.
 */
public class CorruptAviException extends AviException {
	public CorruptAviException() {
		super();
	}
	
	public CorruptAviException(final String s) {
		super(s);
	}
	
	public CorruptAviException(final String s, final Throwable e) {
		super(s, e);
	}
	
	public CorruptAviException(final Throwable e) {
		super(e);
	}
}
