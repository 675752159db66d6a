/*
 * Pads a string on the left to a width: padLeft("7", 3, '0') gives "007", and a string already
 * that long comes back unchanged.
 */
package esa.isoc.util;

/**
 * Text formatting helpers.
 */
public class Formatter {

	private Formatter() {
	}

	public static String padLeft(String s, int width, char pad) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}
}
