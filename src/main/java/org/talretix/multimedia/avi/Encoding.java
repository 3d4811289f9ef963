package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.Calendar;

/** Base class for the video encoding found in an avi. */
public abstract class Encoding {

	/** The avi stream data belonging to the avi that the video is in. */
	protected Avi avi;

	/**
	 * Initialise the instance with a reference to the avi that the video feed is in.
	 */
	public Encoding(Avi avi) {
		// Subclasses read the avi through this field, so it is set before any accessor runs.
		this.avi = avi;
	}

	/**
	 * The string that must match the avi key field in
	 * the avi file for this encoding type (can be null).
	 */
	public abstract String getKey();

	/** A meaningful description of this encoding type. */
	public abstract String getDescription();

	/**
	 * Returns null if it was unable to get the
	 * recording time.
	 */
	public abstract Calendar getRecordingTime() throws IOException, UnsupportedOperationException;

	/**
	 * Returns null if it was unable to get the
	 * reel time.
	 */
	public abstract ReelTime getReelTime() throws IOException, UnsupportedOperationException;

	/**
	 * Like the time accessors, this may throw UnsupportedOperationException when the encoding
	 * cannot supply a reel name.
	 */
	public abstract String getReelName() throws IOException, UnsupportedOperationException;
}
