/*
 * A SimpleDateFormat that parses and formats in GMT, whatever the JVM's default time zone is.
 */
package esa.isoc.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A SimpleDateFormat in GMT.
 */
public class GMTDateFormat extends SimpleDateFormat {

	static final long serialVersionUID = 1L;

	public GMTDateFormat(String pattern) {
		super(pattern);
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
