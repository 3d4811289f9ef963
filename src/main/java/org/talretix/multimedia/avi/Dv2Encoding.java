package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * An encoding/decoder for DV Type 2 data.
 *
 */
public class Dv2Encoding extends Encoding {
	public static final String TYPE_MAIN = "vids";
	public static final String TYPE_SEC = "dvsd";

	public static final String DESCRIPTION = "DV Type 2";
	
	private HashMap<String, String> infoStrings;
	private boolean hasReadInfoStrings;
	private boolean hasReadRecordingTime;
	private Calendar recordingTime;
	private ReelTime dvTimeCode;

	public Dv2Encoding(final Avi avi) {
		super(avi);
	}

	@Override
	public String getKey() {
		return TYPE_MAIN + TYPE_SEC;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	/**
	 * Returns the first '00db' or '00dc' entry of the 'movi' list, read through a clone so the
	 * shared chunk keeps its position. The finally blocks close both chunks even on return. No
	 * such entry gives CorruptFrameException.
	 */
	protected DvFrame getFirstFrame(final Avi avi) throws CorruptFrameException, IOException {
		try {
			final AviChunk riffCh = (AviChunk) avi.getChunk().clone();
			
			try {
				// This top-level chunk should contain a movi chunk
				for(AviChunkInfo riffCh2 = riffCh.getNextEntry(); riffCh2 != null; riffCh2 = riffCh.getNextEntry()) {
					if(riffCh2.getTitle() != null && riffCh2.getTitle().equals("movi")) {
						final AviChunk movieChunk = riffCh2.getChunk();
						try {
							// The movi chunk should contain frame data
							// entries, but we only need one
							for(AviChunkInfo chunk = movieChunk.getNextEntry(); chunk != null; chunk = movieChunk.getNextEntry()) {
								if(chunk.getKey().equals("00db") || chunk.getKey().equals("00dc")) {
									final byte[] data = chunk.getData();
									return new DvFrame(data);
								}
							}
						} finally {
							movieChunk.close();
						}
					}
				}
			} finally {
				riffCh.close();
			}
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		 
		throw new CorruptFrameException("No frame found in AVI file.");
	}

	@Override
	public Calendar getRecordingTime() throws IOException,
			UnsupportedOperationException {
		if(!hasReadRecordingTime) {
			doReadRecordingTime(avi);
		}
		return recordingTime;
	}

	@Override
	public ReelTime getReelTime() throws IOException,
			UnsupportedOperationException {
		if(!hasReadRecordingTime) {
			doReadRecordingTime(avi);
		}
		return dvTimeCode;
	}

	/**
	 * A field missing from the frame leaves only that value null; a corrupt frame or no frame
	 * leaves both null.
	 */
	private void doReadRecordingTime(final Avi avi) throws IOException {
		try {
			final DvFrame frame = getFirstFrame(avi);
			try {
				dvTimeCode = frame.getReelTime();
			} catch(DvDataMissingException ex) {
				// Ignore
			}
			try {
				recordingTime = frame.getRecordingTime();
			} catch(DvDataMissingException ex) {
				// Ignore
			}

		} catch(CorruptFrameException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * The 'TAPE' entry of the LIST/INFO chunk, or null if there is no such list or entry.
	 */
	@Override
	public String getReelName() throws IOException,
			UnsupportedOperationException {
		if(hasReadInfoStrings == false) {
			readInfoStrings();
		}
		if(infoStrings != null) {
			return infoStrings.get("TAPE");
		}
		return null;
	}

	/**
	 * Extract the information strings from the "LIST/INFO" chunk.
	 * @throws IOException 
	 */
	private void readInfoStrings() throws IOException {
		// INFO entries are a 4-byte id, a 4-byte size and NUL-terminated text. Example: "TAPE" +
		// size + "Reel1\0\0" maps "TAPE" to "Reel1".
		try {
			final AviChunk riffCh = (AviChunk) avi.getChunk().clone();
			try {
				// This top-level chunk should contain a LIST/INFO chunk
				for(AviChunkInfo riffCh2 = riffCh.getNextEntry(); riffCh2 != null; riffCh2 = riffCh.getNextEntry()) {
					if(!riffCh2.getKey().equals("LIST")) continue;
					if(riffCh2.getTitle() == null) continue;
					if(!riffCh2.getTitle().equals("INFO")) continue;
					{
						final AviChunk descrChunk = riffCh2.getChunk();
						try {
								// Read the data of the entry, which is the
								// string entries in a list.
								final byte[] data = riffCh2.getData();
								final HashMap<String, String> hash = new HashMap<String, String>();
								final StringBuffer sb = new StringBuffer(new String(data));
								// A remainder of 8 characters or fewer holds no text and is
								// dropped.
								while(sb.length() > 8) {
									// Each string is terminated with a NULL
									// character and may be padded with more;
									// the end of the data ends the last one
									for(int i = 0; i <= sb.length(); i++) {
										final char c = i < sb.length() ? sb.charAt(i) : 0;
										// Checking starts at index 8 so zero bytes in the size
										// field do not end the entry.
										if(i >= 8 && c == 0) {
											final String line = sb.substring(0, i);
											sb.delete(0, i + 1);
											// Remove any padding after
											while(sb.length() > 0 && sb.charAt(0) == 0) {
												sb.deleteCharAt(0);
											}
											final String key = line.substring(0,4);
											final String value = line.substring(8);
											hash.put(key, value);
											break;
										}
									}
								}
								
								// With several INFO lists, the last one read replaces the map.
								infoStrings = hash;
						} finally {
							descrChunk.close();
						}
					}
				}
			} finally {
				riffCh.close();
			}
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		
		// Reached only when nothing threw, so a failed read is tried again on the next call.
		hasReadInfoStrings = true;
	}
}
