package esa.isoc.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar in GMT with all fields cleared, so set(y, M, d, h, m, s) gives whole seconds.
 */
public class ISOCCalendar extends GregorianCalendar {

	static final long serialVersionUID = 1L;

	public ISOCCalendar() {
		super(TimeZone.getTimeZone("GMT"));
		// clear() zeroes the unset fields, milliseconds included, instead of leaving the current
		// time in them.
		clear();
	}
}
