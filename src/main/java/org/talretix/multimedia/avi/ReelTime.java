/*
 * Folds hours, minutes and seconds into one seconds count kept beside a frame number, and toString
 * splits the count back into HH:MM:SS.FF.
 */
package org.talretix.multimedia.avi;

import java.text.DecimalFormat;

public class ReelTime {
	int seconds, frame;

	public ReelTime(int hour, int minute, int second, int frame) {
		super();
		// For example, 1 h 2 min 3 s is stored as 3723, and the getters recover 1, 2 and 3.
		this.seconds = hour * 3600 + minute * 60 + second;
		this.frame = frame;
	}

	public String toString() {
		DecimalFormat f00 = new DecimalFormat("00");
		return f00.format(getHour()) + ":" + f00.format(getMinute()) + ":" + f00.format(getSecond()) + "."
				+ f00.format(getFrame());
	}

	private int getHour() {
		return seconds / 3600;
	}

	private int getMinute() {
		return (seconds % 3600) / 60;
	}

	private int getSecond() {
		return seconds % 60;
	}

	private int getSeconds() {
		return seconds;
	}

	private int getFrame() {
		return frame;
	}
}
