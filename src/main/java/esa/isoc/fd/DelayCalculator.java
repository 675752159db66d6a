package esa.isoc.fd;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class to calculate a delay duration for planning purposes.
 * 
 * Uses a {@link StartDateExpression} to evaluate.
 * 
 *
 */
public class DelayCalculator {

	private StartDateExpression expr;
	
	/**
	 * Default. Calculates next slot starting 1:30hrs after now.
	 */
	public DelayCalculator() {
		// One hour thirty minutes after now.
		this(new Offset("+1:30"));
	}
	
	/**
	 * @param startDateExpression - "+1:30" to arrive at an hour and a half after now 
	 *                            or "@09:30:00 Europe/Berlin" to get next opportunity to
	 *                            start something at 9:30 in Berlin, CET
	 */
	public DelayCalculator(String startDateExpression) {
		// A leading "@" selects a wallclock time; anything else must be an offset.
		if (startDateExpression.startsWith("@")) {
			expr = new AtWallclockTime(startDateExpression);
		}
		else {
			expr = new Offset(startDateExpression);
		}
	}
	
	public DelayCalculator(StartDateExpression start) {
		expr = start;
	}
	
	/**
	 * @return millis from now until the configured start date offset from now.
	 */
	public long calculateDelay() {
		return expr.evaluate();
	}
	
	
	/*----------------------------------------------------------------*/
	
	public static abstract class StartDateExpression {
		
		/**
		 * @param now reference date
		 * @return the start date relative to the reference date
		 */
		abstract Date evaluate(Date now);
		
		int[] parse(String s) {
			String t = s;
			// Drops leading non-digits such as the sign or "@", so the first part is a number.
			while (!t.matches("^\\d.*")) {
				t = t.substring( 1 );
			}
			String[] parts = t.split("[^\\d]+");
			int[] r = new int[parts.length];
			int i=0;
			for (String v : parts) {
				r[i++] = Integer.parseInt(v);
			}
			return r;
		}
		
		long evaluate() {
			Date now = new Date();
			// Past start dates give a delay of 0, never a negative value.
			return delayInMillis(now, evaluate(now));
		}
		
		long delayInMillis(Date current, Date later) {
			if (later.before(current)) {
				return 0;
			}
			else {
				return later.getTime() - current.getTime();
			}
		}
		
	}

	static class Offset extends StartDateExpression {
		
		long offsetInMillis;

		/**
		 * @param s offset in the form +H:mm:ss.SSS, +H:mm or +millis (also with '-')
		 */
		public Offset(String s) {
			int hours = 0, minutes = 0, seconds = 0;
			int millis = 0;
			boolean matched = false;
			// The three patterns exclude each other; values not matched stay 0.
			if (s.matches("^[+-]\\d+:\\d{2}:\\d{2}\\.\\d{3}$")) {
				matched = true;
				int[] values = parse(s);
				hours = values[0]; minutes = values[1]; seconds = values[2];
				millis = values[3];
			}
			if (s.matches("^[+-]\\d+:\\d{2}$")) {
				matched = true;
				int[] values = parse(s);
				hours = values[0]; minutes = values[1];
			}
			// A bare number is read as milliseconds, e.g. "+1500" is 1.5 s.
			if (s.matches("[+-]\\d+$")) {
				matched = true;
				int[] values = parse(s);
				millis = values[0];
			}
			if (!matched) {
				throw new IllegalArgumentException("Offset not recognized, use  +H:mm:ss.SSS | +H:mm | +S");
			}
			// Computed in long, e.g. "+1:30" gives (1*60+30)*60*1000 = 5400000 ms.
			offsetInMillis = sign(s) * ((((hours*60L + minutes)*60 + seconds)*1000) + millis);
		}

		private int sign(String s) {
			char optionalSign = s.charAt( 0 );
			if ('-' == optionalSign) {
				return -1;
			}
			else {
				return 1;
			}
		}
		
		@Override
		Date evaluate(Date current) {
			return new Date( current.getTime() + offsetInMillis );
		}
		
		public String toString() {
			return (this.offsetInMillis<0 ? "" : "+") + this.offsetInMillis;
		}
	}
	
	static class AtWallclockTime extends StartDateExpression {

		int hours24, minutes, seconds;
		TimeZone timeZone = null;
		/**
		 * @param spec wallclock time in the form @H:mm:ss with an optional time zone id
		 */
		public AtWallclockTime(String spec) {
			String[] parts = spec.split(" ");
			String s = parts[0];
			// Only a time, or a time plus one zone id separated by a single space, is accepted.
			if (parts.length <= 2 && s.matches("^[@]\\d+:\\d{2}:\\d{2}$")) {
				int[] values = parse(s);
				hours24 = values[0]; minutes = values[1]; seconds = values[2];
				if (parts.length == 2) {
					String z = parts[1];
					// Checked against the known ids so that a misspelt zone raises an error.
					if (!Arrays.asList( TimeZone.getAvailableIDs() ).contains( z )) {
						throw new IllegalArgumentException( "Time zone '" + z + "' not recognized" );
					}
					timeZone = TimeZone.getTimeZone( z );
				}
			}
			else {
				throw new IllegalArgumentException("Expecting wallclock time in HH:mm:ss[ z] format");
			}
		}

		@Override
		public Date evaluate(Date current) {
			Calendar cal = Calendar.getInstance();
			if (timeZone != null) {
				cal.setTimeZone( timeZone );
			}
			cal.setTime(current);
			cal.set(Calendar.HOUR_OF_DAY, hours24);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, seconds);
			if (cal.getTimeInMillis() < current.getTime()) {
				// A time already passed today moves to the same time tomorrow.
				cal.add(Calendar.DATE, 1);
			}
			return cal.getTime();
		}
		
		public String toString() {
			return "@"+hours24
					+":" + (this.minutes<10 ? "0" : "") + this.minutes
					+":" + (this.seconds<10 ? "0" : "") + this.seconds;
		}

	}
}
