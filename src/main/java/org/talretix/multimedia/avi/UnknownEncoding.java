/*
 * A fallback Encoding with a null key and a fixed description. Its time and reel-name methods
 * throw UnsupportedOperationException instead of returning a value.
 */
package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.Calendar;

public class UnknownEncoding extends Encoding {

	public UnknownEncoding(Avi avi) {
		super(avi);
	}

	public String getKey() {
		return null;
	}

	public String getDescription() {
		return "Unrecognised encoding";
	}

	public Calendar getRecordingTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public ReelTime getReelTime() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getReelName() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
