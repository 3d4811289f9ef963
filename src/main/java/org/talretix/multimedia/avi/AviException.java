package org.talretix.multimedia.avi;

/**
 * Generic AVI exception. Any exceptions that aren't IOException based should
 * at least inherit from this class.
 */
public class AviException extends Exception {
	public AviException() {
		super();
	}
	
	public AviException(final String s) {
		super(s);
	}
	
	/**
	 * Keeps the cause so callers can unwrap the underlying failure.
	 */
	public AviException(final String s, final Throwable e) {
		super(s, e);
	}
	
	public AviException(final Throwable e) {
		super(e);
	}
}
