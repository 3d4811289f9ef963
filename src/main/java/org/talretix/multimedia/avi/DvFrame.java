/*
 * Decodes the fixed-layout header bytes of a DV frame into a recording date and time, a reel
 * timecode and camera settings. The constructor wraps the array in a ByteBuffer, and DVHeaderData
 * reads it from front to back: an 80-byte skipped area, two 80-byte subcode blocks of six 8-byte
 * ssyb records, then three 80-byte VAUX blocks of fifteen 5-byte packs, 480 bytes in all. The
 * constructor then checks the id bytes of the packs the getters rely on and throws
 * CorruptFrameException if they differ. Each getter reads the parsed packs, throws
 * DvDataMissingException when required data is marked absent, and builds numbers from tens and
 * units nibbles.
 */
package org.talretix.multimedia.avi;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Parses the header of a Digital Video AVI frame to extract various shooting parameters. */
public class DvFrame {

	/**
	 * Filled once by the constructor and only read by the getters afterwards.
	 */
	private DVHeaderData headerData;

	/**
	 * An array shorter than 480 bytes makes the ByteBuffer reads throw BufferUnderflowException.
	 * Bytes after the first 480 are ignored.
	 */
	public DvFrame(final byte[] data) throws CorruptFrameException {

		ByteBuffer bb = ByteBuffer.wrap(data);

		headerData = new DVHeaderData(bb);

		// Packs 11 and 12 of the third VAUX block must carry ids 0x62 and 0x63, because
		// getRecordingTime reads the date and time from them.
		if (headerData.vaux_block[2].vaux_pack[11].pc0 != 0x62 || headerData.vaux_block[2].vaux_pack[12].pc0 != 0x63) {
			throw new CorruptFrameException();
		}
		
		// The first ssyb of the first subcode block must carry id 0x13, because getReelTime reads
		// the timecode from it.
		if (headerData.subcode_block[0].ssyb[0].pc0 != 0x13) {
			throw new CorruptFrameException();
		}
	}

	/**
	 * Reads the date from pack 11 and the time from pack 12. A value of 0xff in either pack's pc2
	 * byte means no recording time was written.
	 */
	public Calendar getRecordingTime() throws DvDataMissingException {

		if (headerData.vaux_block[2].vaux_pack[11].pc2 == (byte) 0xff || headerData.vaux_block[2].vaux_pack[12].pc2 == (byte) 0xff) {
			throw new DvDataMissingException();
		}

		// Each field holds its tens digit in the upper nibble and its units digit in the lower
		// one, and the masks drop the flag bits. For example, seconds byte 0x45 gives 4 * 10 + 5 =
		// 45.
		int secondsX10 = (headerData.vaux_block[2].vaux_pack[12].pc2 & 0x70) / 0x10;
		int secondsX1 = (headerData.vaux_block[2].vaux_pack[12].pc2 & 0x0f);
		int minutesX10 = (headerData.vaux_block[2].vaux_pack[12].pc3 & 0x70) / 0x10;
		int minutesX1 = (headerData.vaux_block[2].vaux_pack[12].pc3 & 0x0f);
		int hoursX10 = (headerData.vaux_block[2].vaux_pack[12].pc4 & 0x30) / 0x10;
		int hoursX1 = (headerData.vaux_block[2].vaux_pack[12].pc4 & 0x0f);
		int daysX10 = (headerData.vaux_block[2].vaux_pack[11].pc2 & 0x30) / 0x10;
		int daysX1 = (headerData.vaux_block[2].vaux_pack[11].pc2 & 0x0f);
		int monthsX10 = (headerData.vaux_block[2].vaux_pack[11].pc3 & 0x10) / 0x10;
		int monthsX1 = (headerData.vaux_block[2].vaux_pack[11].pc3 & 0x0f);
		int yearsX10 = (headerData.vaux_block[2].vaux_pack[11].pc4 & 0xf0) / 0x10;
		int yearsX1 = (headerData.vaux_block[2].vaux_pack[11].pc4 & 0x0f);

		int second = secondsX1 + (secondsX10 * 10);
		int minute = minutesX1 + (minutesX10 * 10);
		int hour = hoursX1 + (hoursX10 * 10);
		int day = daysX1 + (daysX10 * 10);
		int month = monthsX1 + (monthsX10 * 10);

		int year = yearsX1 + (yearsX10 * 10);
		// Two-digit years pivot at 60, so 07 becomes 2007 and 98 becomes 1998.
		if (year < 60) {
			year += 2000;
		} else {
			year += 1900;
		}

		// Calendar months are zero-based, hence month - 1.
		return new GregorianCalendar(year, month - 1, day, hour, minute, second);
	}

	/**
	 * A seconds byte of 0xff means the timecode is absent.
	 */
	public ReelTime getReelTime() throws DvDataMissingException {

		if (headerData.subcode_block[0].ssyb[0].pc2 == (byte) 0xff) {
			throw new DvDataMissingException();
		}

		int secondsX10 = (headerData.subcode_block[0].ssyb[0].pc2 & 0x70) / 0x10;
		int secondsX1 = (headerData.subcode_block[0].ssyb[0].pc2 & 0x0f);
		int minutesX10 = (headerData.subcode_block[0].ssyb[0].pc3 & 0x70) / 0x10;
		int minutesX1 = (headerData.subcode_block[0].ssyb[0].pc3 & 0x0f);
		int hoursX10 = (headerData.subcode_block[0].ssyb[0].pc4 & 0x30) / 0x10;
		int hoursX1 = (headerData.subcode_block[0].ssyb[0].pc4 & 0x0f);

		// The frame number uses only six bits: the tens digit comes from bits 4-5 and the units
		// digit from bits 0-3, so 0x24 gives frame 24.
		int framesX10 = (headerData.subcode_block[0].ssyb[0].pc1 & 0x30) / 0x10;
		int framesX1 = (headerData.subcode_block[0].ssyb[0].pc1 & 0x0f);

		int second = secondsX1 + (secondsX10 * 10);
		int minute = minutesX1 + (minutesX10 * 10);
		// The tens digit of the hours is not used.
		int hour = hoursX1;
		int frame = framesX1 + (framesX10 * 10);

		return new ReelTime(hour, minute, second, frame);
	}

	/**
	 * Extracts iris, gain, focal length settings etc from DV.
	 */
	public DvShootSettings getShootSettings() throws DvDataMissingException {
		// Pack 0 of the first VAUX block must have id 0x70. Otherwise no settings are returned.
		if (headerData.vaux_block[0].vaux_pack[0].pc0 != 0x70) {
			throw new DvDataMissingException();
		}

		// The focus distance is a mantissa from bits 2-6 times 10 to the power of an exponent from
		// bits 0-1. For example, pc4 0x1a gives 6 * 100 = 600 cm.
		long l_Focus = (headerData.vaux_block[0].vaux_pack[0].pc4 & 0x03);
		long m_Focus = (headerData.vaux_block[0].vaux_pack[0].pc4 & 0x7c) / 0x04;
		long focusCm = m_Focus * (long) Math.pow(10, l_Focus);

		// Bit 7 of the same byte is 0 for auto and 1 for manual.
		int focus_mode = (headerData.vaux_block[0].vaux_pack[0].pc4 & 0x80) / 0x80;
		String sFocusMode;
		if (focus_mode == 0) {
			sFocusMode = "auto";
		} else {
			sFocusMode = "manual";
		}

		// The upper nibble of pc2 selects the exposure mode, and values 5 to 15 fall to "No
		// information".
		int ae_mode = (headerData.vaux_block[0].vaux_pack[0].pc2 & 0xf0) / 0x10;
		String sAutoExposureMode;
		switch (ae_mode) {
		case 0:
			sAutoExposureMode = "Fully automatic";
			break;
		case 1:
			sAutoExposureMode = "Gain priority";
			break;
		case 2:
			sAutoExposureMode = "Shutter priority";
			break;
		case 3:
			sAutoExposureMode = "Iris priority";
			break;
		case 4:
			sAutoExposureMode = "Manual";
			break;
		default:
			sAutoExposureMode = "No information";
			break;
		}

		// The gain is the raw lower nibble, 0 to 15, passed through without decoding.
		int agc = (headerData.vaux_block[0].vaux_pack[0].pc2 & 0x0f);

		// Six bits give 0 to 63. With the "00.0" pattern, iris 16 becomes "04.0".
		int iris = (headerData.vaux_block[0].vaux_pack[0].pc1 & 0x3f);
		// The f-number is 2 to the power of iris / 8.
		String ip = new DecimalFormat("00.0").format(Math.pow(2, iris / 8.0));

		// The top three bits of pc3 give the mode. Values 4 to 6 are reported as "Invalid", which
		// is distinct from 7, meaning no information.
		int wb_mode = (headerData.vaux_block[0].vaux_pack[0].pc3 & 0xe0) / 0x20;
		String sWhiteBalanceMode;
		switch (wb_mode) {
		case 0:
			sWhiteBalanceMode = "auto";
			break;
		case 1:
			sWhiteBalanceMode = "Hold";
			break;
		case 2:
			sWhiteBalanceMode = "One Push";
			break;
		case 3:
			sWhiteBalanceMode = "Preset";
			break;
		case 7:
			sWhiteBalanceMode = "No Information";
			break;
		default:
			sWhiteBalanceMode = "Invalid";
			break;
		}

		// The low five bits give 0 to 31, and only 0 to 6 have names.
		int white_Bal = (headerData.vaux_block[0].vaux_pack[0].pc3 & 0x1f);

		String sWhiteBalance;
		switch (white_Bal) {
		case 0:
			sWhiteBalance = "Candle";
			break;
		case 1:
			sWhiteBalance = "Incandescent lamp";
			break;
		case 2:
			sWhiteBalance = "Incandescent lamp (low temperature)";
			break;
		case 3:
			sWhiteBalance = "Incandescent lamp (high temperature)";
			break;
		case 4:
			sWhiteBalance = "Sunlight";
			break;
		case 5:
			sWhiteBalance = "Cloudiness";
			break;
		case 6:
			sWhiteBalance = "others";
			break;
		default:
			sWhiteBalance = "No information";
			break;
		}

		return new DvShootSettings(ip, sAutoExposureMode, agc, sWhiteBalanceMode, sWhiteBalance, sFocusMode,
				focusCm);
	}

	/**
	 * One 5-byte pack: pc0 is its id byte and pc1 to pc4 are the data, read in order.
	 */
	private static class VauxPack {
		byte pc0, pc1, pc2, pc3, pc4;

		public VauxPack(final ByteBuffer bb) {
			pc0 = bb.get();
			pc1 = bb.get();
			pc2 = bb.get();
			pc3 = bb.get();
			pc4 = bb.get();
		}
	}

	/**
	 * These 80 bytes are read and discarded to reach the first subcode block.
	 */
	private static class DifHeader {
		byte[] filler = new byte[80];
	}

	/**
	 * Eight bytes: 2 id bytes, 1 byte held in if_ff, then 5 bytes shaped like a VauxPack.
	 */
	private static class Ssyb {
		byte id[] = new byte[2];
		byte if_ff;
		byte pc0, pc1, pc2, pc3, pc4;

		public Ssyb(final ByteBuffer bb) {
			bb.get(id);
			if_ff = bb.get();
			pc0 = bb.get();
			pc1 = bb.get();
			pc2 = bb.get();
			pc3 = bb.get();
			pc4 = bb.get();
		}
	}

	/**
	 * 3 id bytes, fifteen 5-byte packs and 2 filler bytes make exactly 80 bytes, so the next block
	 * starts on an 80-byte boundary.
	 */
	private static class VauxBlock {
		byte[] block_id = new byte[3];
		VauxPack vaux_pack[] = new VauxPack[0xf];
		byte[] filler = new byte[2];

		public VauxBlock(final ByteBuffer bb) {
			bb.get(block_id);
			for (int i = 0; i < vaux_pack.length; i++) {
				vaux_pack[i] = new VauxPack(bb);
			}
			bb.get(filler);
		}
	}

	/**
	 * 3 + 6 * 8 + 29 = 80 bytes per subcode block.
	 */
	private static class SubcodeBlock {
		byte[] block_id = new byte[3];
		Ssyb ssyb[] = new Ssyb[6];
		byte[] filler = new byte[29];

		public SubcodeBlock(final ByteBuffer bb) {
			bb.get(block_id);
			for (int i = 0; i < ssyb.length; i++) {
				ssyb[i] = new Ssyb(bb);
			}
			bb.get(filler);
		}
	}

	/**
	 * The read order in the constructor fixes every byte offset. Reordering the loops would make
	 * each block parse another block's bytes.
	 */
	private static class DVHeaderData {
		DifHeader dif_hdr = new DifHeader();
		SubcodeBlock subcode_block[] = new SubcodeBlock[2];
		VauxBlock vaux_block[] = new VauxBlock[3];

		public DVHeaderData(final ByteBuffer bb) {
			bb.get(dif_hdr.filler);

			for (int i = 0; i < subcode_block.length; i++) {
				subcode_block[i] = new SubcodeBlock(bb);
			}

			for (int i = 0; i < vaux_block.length; i++) {
				vaux_block[i] = new VauxBlock(bb);
			}
		}
	}
}
