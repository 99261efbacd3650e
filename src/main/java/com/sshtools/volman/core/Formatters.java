/*
 * Renders a byte count in binary units.
 */
package com.sshtools.volman.core;

public class Formatters {

	/**
	 * For example 1536 is "1.5 KiB".
	 */
	public static String formatSize(long size) {
		// For 1536, 63 minus 53 leading zeros is 10, and 10 / 10 gives unit 1, which is KiB.
		var unit = (63 - Long.numberOfLeadingZeros(Math.max(1, size))) / 10;
		return unit == 0 ? size + " B"
				: String.format("%.1f %siB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}
}
