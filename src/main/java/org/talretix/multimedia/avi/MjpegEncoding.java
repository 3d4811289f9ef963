/*
 * Reads the capture date and time from a Motion-JPEG AVI by walking its RIFF chunk tree: the
 * top-level LIST 'hdrl', each LIST 'strl' inside it, and the entries of each strl. Three layouts
 * are tried per strl entry: a text 'idit' entry in one of two date formats, a footer inside a
 * 'strd' entry, and a fixed-offset stamp inside a LIST 'ncdt'. The first stamp found is returned.
 * Searches that find nothing set a flag so that later calls skip the file and return null.
 * Timecode and reel name are not supported by this encoding.
 */
package org.talretix.multimedia.avi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Corresponds to vids.mjpg.
 *
 */
public class MjpegEncoding extends Encoding {

    /**
     * Holds no date in the shown code; the search methods only test it against null, and
     * getRecordingTime returns its own local variable.
     */
    private Calendar recordingDate;
    private boolean hasReadRecordingDate;

    /**
     * Combined with TYPE_SEC, this forms the key returned by getKey.
     */
    public static final String TYPE_MAIN = "vids";
    public static final String TYPE_SEC = "mjpg";
    private static final String DESCRIPTION = "Motion-JPEG";

    /**
     * Creates a new MjpegEncoding instance.
     * @param avi
     */
    public MjpegEncoding(Avi avi) {
        super(avi);
    }

    /**
     * Returns the recording time of the clip or null, if it could not be found.
     * @throws IOException
     */
    @Override
    public Calendar getRecordingTime() throws IOException {
        // A local variable, not the field, so the result of a successful search is not kept and
        // each call reads the file again, until a search has found nothing and set
        // hasReadRecordingDate.
        Calendar recordingDate = null;
        if (!hasReadRecordingDate) {
            recordingDate = readRecordingDate(avi);
        }
        return recordingDate;
    }


    /**
     * Returns the first date found in any strl list under LIST 'hdrl'; on the way out, each chunk
     * opened here is closed in a finally block, even on an early return or an exception.
     */
    private Calendar readRecordingDate(Avi avi) throws IOException {

        try {
            // Iterates over a clone of the AVI's RIFF chunk, and the clone is what gets closed
            // below.
            AviChunk riffChunk = (AviChunk) avi.getChunk().clone();
            try {
                AviChunkInfo riffInfo = riffChunk.getNextEntry();
                while (riffInfo != null && recordingDate == null) {
                    // look for LIST 'hdrl'
                    if (riffInfo.getKey().toUpperCase().equals("LIST")
                                && riffInfo.getTitle() != null && riffInfo.getTitle().toLowerCase().equals("hdrl")) {
                        // Each hdrl sublist is iterated through its own chunk, which must be
                        // closed before the outer loop reads its next entry.
                        AviChunk hdrlChunk = riffInfo.getChunk();
                        try {
                            AviChunkInfo hdrlInfo = hdrlChunk.getNextEntry();
                            while (hdrlInfo != null && recordingDate == null) {
                                // looking for LIST 'strl' - there could be several
                                if (hdrlInfo.getKey().toUpperCase().equals("LIST")
                                                    && hdrlInfo.getTitle() != null && hdrlInfo.getTitle().toLowerCase().equals("strl")) {
                                    Calendar c = lookForRecDateInStrlChunk(hdrlInfo);
                                    if (c != null) {
                                        // the first match wins
                                        return c;
                                    }
                                }
                                hdrlInfo = hdrlChunk.getNextEntry();
                            }
                        } finally {
                            hdrlChunk.close();
                        }
                    }
                    riffInfo = riffChunk.getNextEntry();
                }
            } finally {
                riffChunk.close();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // Wraps the clone failure so that callers only have to handle IOException.
            throw new IOException(e.getMessage());
        }

        // remember this for the future
        hasReadRecordingDate = true;
        // Reached only when no strl list gave a date, because every match returns from inside the
        // loops.
        return null;

    }


    /**
     * Scans one strl list in entry order and returns at the first idit entry, at the first strd
     * footer that parses, or at the first LIST 'ncdt'; returns null if none of these is present.
     */
    private Calendar lookForRecDateInStrlChunk(AviChunkInfo hdrlInfo) throws IOException {

        AviChunk strlChunk = hdrlInfo.getChunk();
        try {
            AviChunkInfo strlInfo = strlChunk.getNextEntry();
            while (strlInfo != null) {
                // An idit entry ends the search of this strl even when its text cannot be parsed,
                // in which case null is returned. Empty data also lands in the catch, because
                // charAt(0) throws a StringIndexOutOfBoundsException.
                if (strlInfo.getTitle() == null && strlInfo.getKey().toLowerCase().equals("idit")) {
                    // looks like idit could be the key indeed:
                    Calendar c = null;
                    try {
                        c = parseIditDate(strlInfo.getData());
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        // a layout we don't know
                    }
                    return c;
                }
                // how about the 'strd' chunk having a fujifilm footer?
                if (strlInfo.getTitle() == null && strlInfo.getKey().toLowerCase().equals("strd")) {
                    // A strd entry without a usable footer does not end the scan; the next entries
                    // are still tried.
                    Calendar c = scanForFujiDate(strlInfo.getData());
                    if (c != null) {
                        return c;
                    }
                }
                // how about a LIST 'ncdt' chunk holding a Nikon date?
                if ("ncdt".equalsIgnoreCase(strlInfo.getTitle())
                            && strlInfo.getKey().equalsIgnoreCase("LIST")) {
                    // Returns straight away, so a LIST 'ncdt' ends the scan even when no stamp can
                    // be read from it.
                    return scanForNikonDate(strlInfo.getData());
                }
                strlInfo = strlChunk.getNextEntry();
            }

        } finally {
            strlChunk.close();
        }

        return null;
    }


    /**
     * Detects the layout from the first character: a digit selects the numeric form, anything else
     * the textual form. Both forms use fixed character positions.
     */
    private Calendar parseIditDate(byte[] data) {

        String sIdit = new String(data); // e.g. "2007-03-16 21:39:06"
                                         // or "Tue Jun  1 11:17:20 2004"
        if (Character.isDigit(sIdit.charAt(0))) {
            // that detected the numeric format

            int year = Integer.parseInt(sIdit.substring(0, 4));
            // For "2007-03-16 21:39:06", positions 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19 give
            // 2007, 03, 16, 21, 39 and 06.
            int month = Integer.parseInt(sIdit.substring(5, 7));
            int day = Integer.parseInt(sIdit.substring(8, 10));

            int hour = Integer.parseInt(sIdit.substring(11, 13));
            int minute = Integer.parseInt(sIdit.substring(14, 16));
            int second = Integer.parseInt(sIdit.substring(17, 19));
            // GregorianCalendar months start at zero, so March (3) is passed as 2.
            return new GregorianCalendar(year, month - 1, day, hour, minute, second);
        }

        // otherwise we try the textual format:

        int year = Integer.parseInt(sIdit.substring(20, 24));   // "2004"
        // For "Tue Jun  1 11:17:20 2004", positions 4-7 give "Jun", which is upper-cased before
        // the comparisons below.
        String sMonth = sIdit.substring(4, 7).toUpperCase();    // "Jun"

        int month = 0;
        if (sMonth.equals("JAN")) {
            month = 1;
        }
        if (sMonth.equals("FEB")) {
            month = 2;
        }
        if (sMonth.equals("MAR")) {
            month = 3;
        }
        if (sMonth.equals("APR")) {
            month = 4;
        }
        if (sMonth.equals("MAY")) {
            month = 5;
        }
        if (sMonth.equals("JUN")) {
            month = 6;
        }
        if (sMonth.equals("JUL")) {
            month = 7;
        }
        if (sMonth.equals("AUG")) {
            month = 8;
        }
        if (sMonth.equals("SEP")) {
            month = 9;
        }
        if (sMonth.equals("OCT")) {
            month = 10;
        }
        if (sMonth.equals("NOV")) {
            month = 11;
        }
        if (sMonth.equals("DEC")) {
            month = 12;
        }
        // Days below 10 are padded with a space, so " 1" has to be trimmed before parsing.
        int day = Integer.parseInt(sIdit.substring(8, 10).trim());  // "1"

        int hour = Integer.parseInt(sIdit.substring(11, 13));   // "11"
        int minute = Integer.parseInt(sIdit.substring(14, 16));
        int second = Integer.parseInt(sIdit.substring(17, 19));
        return new GregorianCalendar(year, month - 1, day, hour, minute, second);

    }

    /**
     * Collects bytes from index 98 until three zero bytes that each follow a nonzero byte have
     * been seen, then reads the last 19 characters of the result as "yyyy:MM:dd HH:mm:ss". The
     * zero that ends the run is not included, and the loop also stops one byte before the end of
     * the data.
     */
    private Calendar scanForFujiDate(byte[] data) {
        try {
            ArrayList<Byte> arr = new ArrayList<>();
            int nullCounter = 0;

            byte prevChar = 1;

            // Data of 98 bytes or fewer gives an empty string, which the length check below
            // rejects.
            if (data.length > 98) {
                int i = 98;
                if (data[i] == 0 && prevChar != 0) {
                    nullCounter++;
                }
                while (nullCounter < 3 && i + 1 < data.length) {
                    arr.add(Byte.valueOf(data[i]));
                    prevChar = data[i];
                    i++;
                    if (data[i] == 0 && prevChar != 0) {
                        nullCounter++;
                    }
                }
            }

            byte[] bytes = new byte[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                bytes[i] = arr.get(i).byteValue();
            }

            String s = new String(bytes); // should look like "2007:12:11 13:17:01";
            if (s.length() < 19) {
                return null;
            }
            // Only the trailing 19 characters are used, so any text that comes before the stamp in
            // the collected run is ignored.
            String sStamp = s.substring(s.length() - 19);
            if (sStamp.indexOf(' ') < 0) {
                return null;
            }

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
            // nice try...
            return null;
        }
    }


    /**
     * Reads exactly 19 bytes from offset 222 and splits them at the first space into a
     * colon-separated date and time.
     */
    private Calendar scanForNikonDate(byte[] data) {
        try {

            int offset = 222;
            int size = 19;
            // Data shorter than 241 bytes (222 + 19) cannot contain the stamp, so it yields null
            // instead of an out-of-range read.
            if (data.length < offset + size) {
                return null;
            }
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = data[i + offset];
            }

            String sStamp = new String(bytes); // should look like "2007:12:11 13:17:01";
            if (sStamp.indexOf(' ') < 0) {
                return null;
            }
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
            // nice try...
            return null;
        }
    }

    /**
     * @return 'vids'+'mjpg'
     */
    @Override
    public String getKey() {
        // The result is "vidsmjpg".
        return MjpegEncoding.TYPE_MAIN + MjpegEncoding.TYPE_SEC;
    }

    /**
     * @return 'Motion-JPEG'
     */
    @Override
    public String getDescription() {
        return MjpegEncoding.DESCRIPTION;
    }


    @Override
    public ReelTime getReelTime() throws IOException, UnsupportedOperationException {
        // Callers are expected to catch this exception, as the test program does for both methods.
        throw new UnsupportedOperationException();
    }


    @Override
    public String getReelName() throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

}
