/*
 * A command-line program that treats each argument as an AVI file path and prints, for each file,
 * its URL, its recording timestamp and its timecode, or "not available" for each one it cannot
 * get. Failures on one file are printed as stack traces and do not stop the files that follow.
 */
package org.talretix.multimedia.avi.test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;

import org.talretix.multimedia.avi.Avi;
import org.talretix.multimedia.avi.CorruptAviException;
import org.talretix.multimedia.avi.ReelTime;

public class AviTest {


    public static void main(String[] args) {

        // With no arguments the loop below does nothing, so printing the hint is the only effect.
        if (args.length == 0) {
            System.out.println("Please pass the path to an AVI file as command line parameter.");
        }

        for (int i=0; i<args.length; i++) {

        String file = args[i];
        try {
            // The path is turned into a file URL because the Avi constructor takes a URL.
            URL url = new File(file).toURI().toURL();
            analyseAviFile(url);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CorruptAviException e) {    
            e.printStackTrace();
        }

        }
    }


    private static void analyseAviFile(URL url) throws IOException, CorruptAviException {

        Avi avi = new Avi(url);

        try {
            System.out.println(url.toExternalForm());
            // get timestamp of recording
            Calendar c = null;
            try {
                // An UnsupportedOperationException counts as a missing timestamp: it leaves c as
                // null and the program carries on to the timecode.
                c = avi.getEncoding().getRecordingTime();
            } catch (UnsupportedOperationException ex) {
                // no stamp in this encoding: not available
            }
            if (c != null) {
                System.out.println("Stamp " + DateFormat.getDateTimeInstance().format(c.getTime()));
            } else {
                System.out.println("Stamp not available.");
            }

            // get timecode
            try {
                // Both a null result and an unsupported operation lead to the same "not available"
                // message.
                ReelTime r = avi.getEncoding().getReelTime();
                if (r != null) {
                    System.out.println("Timecode " + r.toString());
                } else {
                    System.out.println("Timecode not available.");
                }
            } catch (UnsupportedOperationException ex) {
                System.out.println("Timecode not available.");
            }
        } finally {
            // Runs even when reading the encoding throws, so the file is closed in every case
            // after construction succeeds.
            avi.close();
        }
    }

}
