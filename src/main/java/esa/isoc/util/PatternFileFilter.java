package esa.isoc.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that match a regular expression.
 */
public class PatternFileFilter implements FilenameFilter {

	private final String pattern;

	public PatternFileFilter(String pattern) {
		this.pattern = pattern;
	}

	public boolean accept(File dir, String name) {
		// The whole name must match the expression, not just a part of it. The pattern is compiled
		// on each call.
		return name.matches(pattern);
	}
}
