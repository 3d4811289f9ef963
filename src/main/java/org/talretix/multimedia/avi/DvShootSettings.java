/*
 * Holds the camera settings that DvFrame.getShootSettings decodes: iris as a formatted f-number
 * string, the mode and white-balance names as text, the gain as a raw 0-15 value and the focus
 * distance in centimetres. The fields are set only by the constructor and read through getters.
 */
package org.talretix.multimedia.avi;

public class DvShootSettings {

	private String iris;
	private String autoExposureMode;
	private int agc;
	private String whiteBalanceMode;
	private String whiteBalance;
	private String focusMode;
	private long focalDistanceCm;

	/**
	 * Five of the seven arguments are Strings passed by position, so swapping two of them still
	 * compiles but mislabels the values.
	 */
	public DvShootSettings(String iris, String autoExposureMode, int agc, String whiteBalanceMode,
			String whiteBalance, String focusMode, long focalDistanceCm) {
		this.iris = iris;
		this.autoExposureMode = autoExposureMode;
		this.agc = agc;
		this.whiteBalanceMode = whiteBalanceMode;
		this.whiteBalance = whiteBalance;
		this.focusMode = focusMode;
		this.focalDistanceCm = focalDistanceCm;
	}

	public long getFocalDistanceCm() {
		return focalDistanceCm;
	}

	public String getFocusMode() {
		return focusMode;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public String getWhiteBalanceMode() {
		return whiteBalanceMode;
	}

	public int getAgc() {
		return agc;
	}

	public String getAutoExposureMode() {
		return autoExposureMode;
	}

	public String getIris() {
		return iris;
	}

	/**
	 * Joins all seven values with labels on one line, for logging.
	 */
	public String toString() {
		return new StringBuilder("Iris = ").append(getIris()).append(" AE_mode = ").append(getAutoExposureMode())
				.append(" agc = ").append(getAgc()).append(" WB mode = ").append(getWhiteBalanceMode())
				.append(" White bal. = ").append(getWhiteBalance()).append(" Focus mode = ").append(getFocusMode())
				.append(" Focus cm. = ").append(getFocalDistanceCm()).toString();
	}
}
