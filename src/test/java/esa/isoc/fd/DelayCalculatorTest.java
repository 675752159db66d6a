package esa.isoc.fd;

import static org.junit.Assert.assertEquals;

import esa.isoc.util.GMTDateFormat;

import java.util.TimeZone;

import org.junit.Test;

public class DelayCalculatorTest {

	@Test
	public void wallclockTimeIsTheNextOneInItsZone() throws Exception {
		// Keeps the result independent of the zone of the machine running the test.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT")); // as FDServer sets it
		GMTDateFormat f = new GMTDateFormat("yyyy-MM-dd HH:mm");
		// 02:00 GMT is 21:00 of the day before in New York
		DelayCalculator.AtWallclockTime at = new DelayCalculator.AtWallclockTime("@22:00:00 America/New_York");
		// The next 22:00 in New York after 02:00 GMT is 03:00 GMT the same day, with New York 5
		// hours behind in December.
		assertEquals(f.parse("2026-12-12 03:00"), at.evaluate(f.parse("2026-12-12 02:00")));
	}
}
