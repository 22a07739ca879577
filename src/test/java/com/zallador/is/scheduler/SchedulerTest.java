/*
 * Tests the field schedules: whether a time matches each field's listed values, how advance steps
 * a time forward, the out-of-range messages, and an hour step across a daylight saving gap.
 * firstMatch combines the schedules by repeatedly advancing with the first one that does not match
 * until all match. inZone fixes Joda's JVM-wide default zone for a test and restores it
 * afterwards.
 */
package com.zallador.is.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

public class SchedulerTest
{
	private static final DateTimeZone BERLIN = DateTimeZone.forID("Europe/Berlin");

	/** Advances by the coarsest schedule that does not match until all match. */
	private static DateTime firstMatch(List<FieldSchedule> schedules, DateTime t)
	{
		// The 10000-step cap turns a schedule set that never matches into an AssertionError
		// instead of an endless loop.
		for (int step = 0; step < 10000; step++)
		{
			// A final copy is needed for the lambda because t is reassigned below.
			final DateTime now = t;
			FieldSchedule failing = schedules.stream().filter(s -> !s.matches(now)).findFirst().orElse(null);
			if (failing == null)
				return t;
			t = failing.advance(t);
		}
		throw new AssertionError("no match");
	}

	/** The advances build midnights in the default zone, so each test fixes that zone. */
	private static void inZone(DateTimeZone zone, Runnable test)
	{
		// The default zone is global to the JVM, so it is restored in finally even when an
		// assertion fails.
		DateTimeZone saved = DateTimeZone.getDefault();
		DateTimeZone.setDefault(zone);
		try
		{
			test.run();
		}
		finally
		{
			DateTimeZone.setDefault(saved);
		}
	}

	@Test
	public void schedulesFindTheNextRun()
	{
		inZone(DateTimeZone.UTC, () -> {
			// Trace: January fails months(2), so it jumps to Feb 1 00:00; days step to Feb 28; the
			// empty weekday schedule matches; hours step to 09:00; minutes step to 09:30.
			DateTime start = new DateTime(2026, 1, 31, 10, 17);
			List<FieldSchedule> schedules = Arrays.asList(new MonthsSchedule(2), new DaysOfMonthSchedule(28),
				new DaysOfWeekSchedule(), new HoursSchedule(9, 21), new MinutesSchedule(30));
			assertEquals(new DateTime(2026, 2, 28, 9, 30), firstMatch(schedules, start));

			// Each field advances as its class says.
			assertEquals(new DateTime(2026, 2, 1, 0, 0), new MonthsSchedule(2).advance(start));
			assertEquals(new DateTime(2026, 2, 1, 0, 0), new DaysOfMonthSchedule(1).advance(start));
			assertEquals(new DateTime(2026, 2, 1, 0, 0), new DaysOfWeekSchedule(7).advance(start));
			assertEquals(new DateTime(2026, 1, 31, 11, 0), new HoursSchedule(11).advance(start));
			assertEquals(new DateTime(2026, 1, 31, 10, 18), new MinutesSchedule(0).advance(start));

			// No values: every value matches; listed values: only those.
			assertTrue(new HoursSchedule().matches(start));
			assertTrue(new HoursSchedule(Arrays.<Integer>asList()).matches(start));
			// 31 January 2026 is a Saturday, which is 6 in Joda's ISO numbering (Monday 1 to
			// Sunday 7).
			assertTrue(new DaysOfWeekSchedule(6).matches(start)); // a Saturday
			assertFalse(new DaysOfWeekSchedule(1, 7).matches(start));
		});
	}

	@Test
	public void valuesOutOfRangeAreNamedWithBothBounds()
	{
		RuntimeException one = assertThrows(RuntimeException.class, () -> new HoursSchedule(5, 24));
		assertEquals("Value 24 is out of range: it must be between 0 and 23.", one.getMessage());

		// Several bad values appear sorted ascending (75, -1, 60 become [-1, 60, 75]), and the
		// valid 5 is left out.
		RuntimeException several = assertThrows(RuntimeException.class, () -> new MinutesSchedule(75, 5, -1, 60));
		assertEquals("Values [-1, 60, 75] are out of range: they must be between 0 and 59.", several.getMessage());

		RuntimeException low = assertThrows(RuntimeException.class, () -> new DaysOfMonthSchedule(0));
		assertEquals("Value 0 is out of range: it must be between 1 and 31.", low.getMessage());
		assertThrows(RuntimeException.class, () -> new DaysOfWeekSchedule(8));
		assertThrows(RuntimeException.class, () -> new MonthsSchedule(13));

		// Both bounds themselves are allowed.
		new MinutesSchedule(0, 59);
		new MonthsSchedule(1, 12);
	}

	@Test
	public void hourAdvanceSkipsTheDaylightSavingGap()
	{
		inZone(BERLIN, () -> {
			HoursSchedule hours = new HoursSchedule(3);
			// 02:00 does not exist on 29 March 2026 in Berlin; the clock jumps to 03:00 CEST.
			DateTime advanced = hours.advance(new DateTime(2026, 3, 29, 1, 30, 15));
			assertEquals(new DateTime(2026, 3, 29, 3, 0, 15), advanced);
			assertEquals(2 * 3600 * 1000, BERLIN.getOffset(advanced));
			assertTrue(hours.matches(advanced));

			// Outside a gap the next whole hour keeps the seconds.
			assertEquals(new DateTime(2026, 3, 29, 15, 0, 15), hours.advance(new DateTime(2026, 3, 29, 14, 37, 15)));
		});
	}
}
