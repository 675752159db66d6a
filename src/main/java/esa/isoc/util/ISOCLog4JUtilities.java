package esa.isoc.util;

import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Helpers for the log4j configuration.
 */
public class ISOCLog4JUtilities {

	private ISOCLog4JUtilities() {
	}

	/**
	 * Replaces {key} by its value in the pattern of every PatternLayout appender of the root
	 * logger. A placeholder without a value stays for a later call.
	 */
	public static void adaptAllAppenders(Map<String, String> replacements) {
		// Only the appenders of the root logger are adapted.
		for (Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
			Appender appender = (Appender) e.nextElement();
			if (appender.getLayout() instanceof PatternLayout) {
				PatternLayout layout = (PatternLayout) appender.getLayout();
				String pattern = layout.getConversionPattern();
				for (Map.Entry<String, String> r : replacements.entrySet()) {
					// String.replace is literal and replaces every occurrence, so keys need no
					// regex escaping. A null value throws NullPointerException.
					pattern = pattern.replace("{" + r.getKey() + "}", r.getValue());
				}
				// The layout is changed in place and applies to events logged from now on.
				layout.setConversionPattern(pattern);
			}
		}
	}
}
