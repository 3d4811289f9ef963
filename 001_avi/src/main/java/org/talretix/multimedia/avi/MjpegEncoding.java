package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/** Motion-JPEG encoding of an avi. */
public class MjpegEncoding extends Encoding {

	private boolean hasReadInfoStrings;
	private Calendar recordingDate;

	public static final String TYPE_MAIN = "vids";
	public static final String TYPE_SEC = "mjpg";
	private static final String DESCRIPTION = "Motion-JPEG";

	public MjpegEncoding(Avi avi) {
		super(avi);
	}

	public Calendar getRecordingTime() throws IOException {
		Calendar recordingDate = null;

		if (!hasReadInfoStrings) {
			recordingDate = readRecordingDate(avi);
		}

		return recordingDate;
	}

	private Calendar readRecordingDate(Avi avi) throws IOException {
		try {
			AviChunk riffChunk = (AviChunk) avi.getChunk().clone();
			try {
				// Look for the hdrl list, then for a recording date in the strl lists inside it.
				for (AviChunkInfo riffInfo = riffChunk.getNextEntry(); riffInfo != null && recordingDate == null; riffInfo = riffChunk
						.getNextEntry()) {
					if (riffInfo.getKey().toUpperCase().equals("LIST") && riffInfo.getTitle() != null
							&& riffInfo.getTitle().toLowerCase().equals("hdrl")) {
						AviChunk hdrlChunk = riffInfo.getChunk();
						try {
							for (AviChunkInfo hdrlInfo = hdrlChunk.getNextEntry(); hdrlInfo != null
									&& recordingDate == null; hdrlInfo = hdrlChunk.getNextEntry()) {
								if (hdrlInfo.getKey().toUpperCase().equals("LIST") && hdrlInfo.getTitle() != null
										&& hdrlInfo.getTitle().toLowerCase().equals("strl")) {
									Calendar c = lookForRecDateInStrlChunk(hdrlInfo);
									if (c != null) {
										return c;
									}
								}
							}
						} finally {
							hdrlChunk.close();
						}
					}
				}
			} finally {
				riffChunk.close();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		hasReadInfoStrings = true;

		// No date found.
		return null;
	}

	private Calendar lookForRecDateInStrlChunk(AviChunkInfo hdrlInfo) throws IOException {
		AviChunk strlChunk = hdrlInfo.getChunk();
		try {
			for (AviChunkInfo strlInfo = strlChunk.getNextEntry(); strlInfo != null; strlInfo = strlChunk.getNextEntry()) {
				if (strlInfo.getTitle() == null && strlInfo.getKey().toLowerCase().equals("idit")) {
					return parseIditDate(strlInfo.getData());
				} else if (strlInfo.getTitle() == null && strlInfo.getKey().toLowerCase().equals("strd")) {
					return scanForFujiDate(strlInfo.getData());
				}
			}
		} finally {
			strlChunk.close();
		}
		return null;
	}

	private Calendar parseIditDate(byte[] data) {
		String s = new String(data);
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(5, 7));
		int day = Integer.parseInt(s.substring(8, 10));
		int hour = Integer.parseInt(s.substring(11, 13));
		int minute = Integer.parseInt(s.substring(14, 16));
		int second = Integer.parseInt(s.substring(17, 19));

		return new GregorianCalendar(year, month - 1, day, hour, minute, second);
	}

	private Calendar scanForFujiDate(byte[] data) {
		try {
			ArrayList<Byte> arr = new ArrayList<Byte>();
			int nullCounter = 0;
			byte prevChar = 1;
			// Ignore first ninety-eight bytes - these aren't part of string.
			if (data.length > 0x62) {
				int i = 0x62;
				if (data[i] == 0 && prevChar != 0) {
					nullCounter++;
				}
				while (nullCounter < 3) {
					arr.add(new Byte(data[i]));
					prevChar = data[i];
					i++;
					if (data[i] == (byte) 0 && prevChar != (byte) 0) {
						nullCounter++;
					}
				}
			}
			byte[] bytes = new byte[arr.size()];
			for (int i = 0; i < arr.size(); i++) {
				bytes[i] = ((Byte) arr.get(i)).byteValue();
			}
			String s = new String(bytes);
			String sStamp = s.substring(s.length() - 19);
			String sDate = sStamp.substring(0, sStamp.indexOf(' '));
			String sTime = sStamp.substring(sStamp.indexOf(' ') + 1);

			StringTokenizer st = new StringTokenizer(sDate, ":");
			int year = Integer.parseInt(st.nextToken());
			int month = Integer.parseInt(st.nextToken());
			int day = Integer.parseInt(st.nextToken());
			st = new StringTokenizer(sTime, ":");
			int hour = Integer.parseInt(st.nextToken());
			int minute = Integer.parseInt(st.nextToken());
			int second = Integer.parseInt(st.nextToken());

			return new GregorianCalendar(year, month - 1, day, hour, minute, second);
		} catch (NumberFormatException e) {

			return null;
		}
	}

	/**
	 * The string that must match the avi key field in the avi file for this encoding type (can be null).
	 */
	public String getKey() {
		return TYPE_MAIN + TYPE_SEC;
	}

	/** A meaningful description of this encoding type. */
	public String getDescription() {
		return DESCRIPTION;
	}

	public ReelTime getReelTime() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getReelName() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
