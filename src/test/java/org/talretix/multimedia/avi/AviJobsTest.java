/*
 * Tests the AVI library end to end by building tiny RIFF/AVI files as byte arrays, writing them to
 * a temporary directory and reading them back through Avi, the chunk walker, the encoding classes,
 * DvFrame and the AviTest command. The helpers nest: chunk frames any bytes, avi wraps a hdrl list
 * around a strh, movi wraps one frame and dvFrame fills DV packs at fixed offsets. write turns
 * bytes into a file URL, and encoding opens that URL and returns its Encoding.
 */
package org.talretix.multimedia.avi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talretix.multimedia.avi.test.AviTest;

/** One test for each job of the library and the command, on small AVI files written here. */
class AviJobsTest {

	/**
	 * JUnit injects this directory before each test; encoding reuses the name e.avi, so each of
	 * its calls overwrites the file written by the previous one.
	 */
	@TempDir
	Path dir;

	/**
	 * Colon-separated date that the Motion-JPEG tests expect as 2007-12-11 13:17:01;
	 * GregorianCalendar counts months from 0, so 11 is December.
	 */
	private static final String DATE = "2007:12:11 13:17:01";

	// ---- the helper that writes chunks ----

	/** A chunk: four-character key, little-endian size, then the parts and a pad byte if odd. */
	static byte[] chunk(String key, Object... parts) {
		// Parts must be String or byte[]; anything else fails the cast, and Strings use the
		// default charset, which is fine for ASCII keys.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object part : parts) {
			body.writeBytes(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
		}
		// The size field counts only the body, while the buffer adds one zero pad byte when it is
		// odd: chunk("00dc", {1,2,3}) gives 8 + 3 + 1 = 12 bytes with size 3.
		ByteBuffer bb = ByteBuffer.allocate(8 + body.size() + body.size() % 2).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(key.getBytes()).putInt(body.size()).put(body.toByteArray());
		return bb.array();
	}

	/** An AVI whose first stream header reads type and handler, with more chunks in its strl list and after hdrl. */
	static byte[] avi(String type, String handler, byte[] strlExtra, byte[]... after) {
		// The strh body is type (4) + handler (4) + 48 zero bytes; an empty strlExtra adds nothing
		// to the strl list.
		byte[] strl = chunk("LIST", "strl", chunk("strh", type, handler, new byte[48]), strlExtra);
		// Layout inside RIFF: form type "AVI ", then the hdrl list, then each chunk of after in
		// order.
		Object[] parts = new Object[after.length + 2];
		parts[0] = "AVI ";
		parts[1] = chunk("LIST", "hdrl", chunk("avih", new byte[56]), strl);
		System.arraycopy(after, 0, parts, 2, after.length);
		return chunk("RIFF", parts);
	}

	/** A LIST movi holding one DV frame. */
	static byte[] movi(byte[] frame) {
		return chunk("LIST", "movi", chunk("00dc", frame));
	}

	/** A DV frame recorded 2004-06-01 11:17:20, with the given timecode seconds byte (0xff: none). */
	static byte[] dvFrame(int timecodeSeconds) {
		// Each pack is an ID byte followed by BCD bytes: 0x62 gives day 01, month 06, year 04 and
		// 0x63 gives 20 s, 17 min, 11 h, hence 2004-06-01 11:17:20. With 0x34 the timecode reads
		// 01:56:34.12.
		byte[] f = new byte[480];
		// subcode pack 0x13: frames, seconds, minutes, hours
		f[86] = 0x13; f[87] = 0x12; f[88] = (byte) timecodeSeconds; f[89] = 0x56; f[90] = 0x01;
		// VAUX packs 0x62 (day, month, year) and 0x63 (seconds, minutes, hours)
		f[458] = 0x62; f[460] = 0x01; f[461] = 0x06; f[462] = 0x04;
		f[463] = 0x63; f[465] = 0x20; f[466] = 0x17; f[467] = 0x11;
		return f;
	}

	URL write(String name, byte[] bytes) throws IOException {
		return Files.write(dir.resolve(name), bytes).toUri().toURL();
	}

	Encoding encoding(byte[] bytes) throws Exception {
		return new Avi(write("e.avi", bytes)).getEncoding();
	}

	// ---- the jobs ----

	@Test
	void commandPrintsStampAndTimecodeOfEachFile() throws Exception {
		URL mjpeg = write("a.avi", avi("vids", "MJPG", chunk("IDIT", "2007-03-16 21:39:06\n")));
		URL notAvi = write("b.txt", "not an avi at all".getBytes());
		URL unknown = write("c.avi", avi("vids", "XVID", new byte[0]));
		URL dvNoTimecode = write("d.avi", avi("vids", "dvsd", new byte[0], movi(dvFrame(0xff))));
		URL dv = write("e.avi", avi("vids", "dvsd", new byte[0], movi(dvFrame(0x34))));
		DateFormat df = DateFormat.getDateTimeInstance();

		// System.out is swapped for a buffer and restored in finally, so a failing call cannot
		// leave later output redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// With no arguments the command prints only its usage line, which is the first
			// expected line.
			AviTest.main(new String[0]);
			AviTest.main(new String[] { dir.resolve("a.avi").toString(), dir.resolve("b.txt").toString(),
					dir.resolve("c.avi").toString(), dir.resolve("d.avi").toString(), dir.resolve("e.avi").toString() });
		} finally {
			System.setOut(out);
		}
		// Both DV files carry the same VAUX date, so they share one expected stamp line.
		String stamp = "Stamp " + df.format(new GregorianCalendar(2004, 5, 1, 11, 17, 20).getTime());
		String[] expected = {
				"Please pass the path to an AVI file as command line parameter.",
				mjpeg.toExternalForm(), "Stamp " + df.format(new GregorianCalendar(2007, 2, 16, 21, 39, 6).getTime()),
				"Timecode not available.",
				unknown.toExternalForm(), "Stamp not available.", "Timecode not available.",
				dvNoTimecode.toExternalForm(), stamp, "Timecode not available.",
				dv.toExternalForm(), stamp, "Timecode 01:56:34.12" };
		// \R splits on any line break. b.txt has no lines here because its error goes to stderr;
		// each other file prints its URL, a stamp line and a timecode line.
		assertArrayEquals(expected, buf.toString().split("\\R"), notAvi + " prints only its error, on stderr");
	}

	@Test
	void walksTheChunkTree() throws Exception {
		byte[] frame = { 1, 2, 3 };
		// The movi list holds an odd 3-byte frame, so a pad byte comes before the empty 01wb
		// chunk.
		Avi avi = new Avi(write("w.avi", avi("vids", "mjpg", new byte[0], chunk("LIST", "movi", chunk("00dc", frame), chunk("01wb")))));
		AviChunk riff = avi.getChunk();
		assertEquals("RIFF", riff.getKey());
		assertEquals("AVI ", riff.getTitle());
		AviChunkInfo hdrl = riff.getNextEntry();
		assertEquals("hdrl", hdrl.getTitle());
		// A list's size includes its 4-byte title, which getData leaves out.
		assertEquals(hdrl.getSize() - 4, hdrl.getData().length, "a list's data follows its title");

		// The clone is taken after hdrl was read, so both it and riff next yield movi.
		AviChunk copy = (AviChunk) riff.clone();
		AviChunkInfo movi = riff.getNextEntry();
		assertEquals("movi", movi.getTitle());
		assertEquals("movi", copy.getNextEntry().getTitle(), "a clone goes on from where its original stood");
		assertNull(riff.getNextEntry());

		AviChunk hdrlChunk = hdrl.getChunk();
		assertEquals("avih", hdrlChunk.getNextEntry().getKey());
		AviChunk moviChunk = movi.getChunk();
		AviChunkInfo data = moviChunk.getNextEntry();
		assertEquals("00dc", data.getKey());
		assertArrayEquals(frame, data.getData());
		assertEquals("01wb", moviChunk.getNextEntry().getKey(), "the pad byte after an odd-sized entry is skipped");
		// Once riff has moved on to movi, hdrl is no longer the current entry.
		assertThrows(IllegalStateException.class, hdrl::getData, "only the current entry gives its data");
		moviChunk.close();
		hdrlChunk.close();
		copy.close();
		avi.close();

		Path zip = dir.resolve("t.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("t.avi"));
			// Only 40 bytes are kept: RIFF header and form (12), hdrl list header and title (12),
			// avih header (8) and 8 of its 56 data bytes, so the sizes claim more than the stream
			// holds.
			out.write(Arrays.copyOf(avi("vids", "mjpg", new byte[0]), 40));
		}
		// The jar: URL makes the bytes come from a zip entry stream instead of a plain file.
		AviChunk truncated = new Avi(new URL("jar:" + zip.toUri() + "!/t.avi")).getChunk();
		assertEquals("hdrl", truncated.getNextEntry().getTitle());
		// The timeout turns a walk that would spin on the short stream into a failure instead of a
		// hang.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(truncated.getNextEntry()), "a truncated file ends the walk");
	}

	@Test
	void rejectsFilesThatAreNotAvi() throws Exception {
		CorruptAviException notRiff = assertThrows(CorruptAviException.class,
				() -> new Avi(write("x.avi", chunk("RIFX", "AVI "))));
		assertEquals("RIFF key not found.", notRiff.getMessage());
		CorruptAviException notAvi = assertThrows(CorruptAviException.class,
				() -> new Avi(write("y.wav", chunk("RIFF", "WAVE"))));
		assertEquals("AVI key not found.", notAvi.getMessage());
		// The hdrl list has no strl, so construction succeeds and the error only appears when the
		// encoding is asked for.
		Avi noStreamHeader = new Avi(write("z.avi", chunk("RIFF", "AVI ", chunk("LIST", "hdrl", chunk("avih", new byte[56])))));
		assertThrows(CorruptAviException.class, noStreamHeader::getEncoding);
	}

	@Test
	void tellsTheEncoding() throws Exception {
		Encoding mjpeg = encoding(avi("vids", "MJPG", new byte[0]));
		assertInstanceOf(MjpegEncoding.class, mjpeg);
		assertEquals("Motion-JPEG", mjpeg.getDescription());
		// Stream type iavs with handler dvsd selects DV Type 1, and the key is type plus handler.
		Encoding dv1 = encoding(avi("iavs", "dvsd", new byte[0]));
		assertInstanceOf(Dv1Encoding.class, dv1);
		assertEquals("iavsdvsd", dv1.getKey());
		assertEquals("DV Type 1", dv1.getDescription());
		// The same handler under type vids selects DV Type 2.
		Encoding dv2 = encoding(avi("vids", "dvsd", new byte[0]));
		assertInstanceOf(Dv2Encoding.class, dv2);
		assertEquals("DV Type 2", dv2.getDescription());
		Encoding unknown = encoding(avi("vids", "XVID", new byte[0]));
		assertInstanceOf(UnknownEncoding.class, unknown);
		assertEquals("Unrecognised encoding", unknown.getDescription());
	}

	@Test
	void readsTheMotionJpegRecordingDate() throws Exception {
		Calendar fuji = new GregorianCalendar(2007, 11, 11, 13, 17, 1);
		// The three dated files use an IDIT text date, a strd chunk with the date after 98 bytes
		// and two short strings, and an ncdt list with the date after 222 bytes.
		assertEquals(new GregorianCalendar(2004, 5, 1, 11, 17, 20),
				encoding(avi("vids", "mjpg", chunk("IDIT", "Tue Jun  1 11:17:20 2004\n"))).getRecordingTime());
		assertEquals(fuji, encoding(avi("vids", "mjpg", chunk("strd", new byte[98], "a\0b\0" + DATE + "\0\0"))).getRecordingTime());
		assertEquals(fuji, encoding(avi("vids", "mjpg", chunk("LIST", "ncdt", new byte[222], DATE + "\0"))).getRecordingTime());
		// A Motion-JPEG file with none of those chunks gives null rather than an exception.
		assertNull(encoding(avi("vids", "mjpg", new byte[0], movi(new byte[8]))).getRecordingTime());
	}

	@Test
	void readsTheDvRecordingTimeAndTimecode() throws Exception {
		Encoding dv = encoding(avi("vids", "dvsd", new byte[0], movi(dvFrame(0x34))));
		assertEquals(new GregorianCalendar(2004, 5, 1, 11, 17, 20), dv.getRecordingTime());
		assertEquals("01:56:34.12", dv.getReelTime().toString());

		byte[] noDatePacks = dvFrame(0x34);
		// Clearing the 0x62 pack ID makes both the recording time and the reel time come back
		// null, though the timecode pack is untouched.
		noDatePacks[458] = 0;
		Encoding corrupt = encoding(avi("vids", "dvsd", new byte[0], movi(noDatePacks)));
		assertNull(corrupt.getRecordingTime());
		assertNull(corrupt.getReelTime());
	}

	@Test
	void readsTheDvReelName() throws Exception {
		// the last string may end with the data instead of a null
		byte[] info = chunk("LIST", "INFO", chunk("ISFT", "dvgrab\0\0"), chunk("TAPE", "Reel01"));
		Encoding dv = encoding(avi("vids", "dvsd", new byte[0], info, movi(dvFrame(0x34))));
		assertEquals("Reel01", assertTimeoutPreemptively(Duration.ofSeconds(5), dv::getReelName));
		// Without an INFO list the reel name is null.
		assertNull(encoding(avi("vids", "dvsd", new byte[0], movi(dvFrame(0x34)))).getReelName());
	}

	@Test
	void readsTheDvCameraSettings() throws Exception {
		byte[] frame = dvFrame(0x34);
		// The plain test frame has no 0x70 camera pack, so reading shoot settings throws.
		assertThrows(DvDataMissingException.class, () -> new DvFrame(frame).getShootSettings());

		// camera pack 0x70: iris 8, iris priority with AGC 2, one-push white balance on sunlight,
		// manual focus at 5 * 10^2 cm
		frame[243] = 0x70; frame[244] = 8; frame[245] = 0x32; frame[246] = 0x44; frame[247] = (byte) 0x96;
		DvShootSettings settings = new DvFrame(frame).getShootSettings();
		// DecimalFormat follows the default locale, so the expected iris text uses the same
		// decimal separator as the code under test.
		assertEquals(new DecimalFormat("00.0").format(2.0), settings.getIris());
		assertEquals("Iris priority", settings.getAutoExposureMode());
		assertEquals(2, settings.getAgc());
		assertEquals("One Push", settings.getWhiteBalanceMode());
		assertEquals("Sunlight", settings.getWhiteBalance());
		assertEquals("manual", settings.getFocusMode());
		assertEquals(500, settings.getFocalDistanceCm());
	}
}
