/*
 * Encoding that Avi selects when the first stream header reads "iavs" then "dvsd", built
 * reflectively through the public Avi constructor. It reports only its key and description; the
 * recording time, reel time and reel name queries all throw UnsupportedOperationException.
 */
package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.Calendar;

public class Dv1Encoding extends Encoding {
	public static final String TYPE_MAIN = "iavs";
	public static final String TYPE_SEC = "dvsd";
	
	private static final String DESCRIPTION = "DV Type 1";

	public Dv1Encoding(final Avi avi) {
		super(avi);
	}

	@Override
	public Calendar getRecordingTime() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getKey() {
		return TYPE_MAIN + TYPE_SEC;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ReelTime getReelTime() throws IOException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getReelName() throws IOException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
