/*
 * Schedule field keyed on the hour of day (0 to 23): matches checks an instant's hour, and advance
 * steps to the top of the next local hour, stepping over a daylight-saving gap.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class HoursSchedule extends FieldSchedule
{
	public HoursSchedule()
	{
		super();
	}

	public HoursSchedule(Collection<Integer> value)
	{
		super(value);
        validate( 0, 23 );
	}

	public HoursSchedule(Integer... value)
	{
		this(Arrays.asList(value));
	}

	@Override
	public DateTime advance(DateTime start)
	{
		LocalDateTime local = start.toLocalDateTime();
		// Only minutes are zeroed, so 10:45:30 becomes 11:00:30; seconds and milliseconds carry
		// over.
		LocalDateTime advanced = local.plusHours(1).withMinuteOfHour(0);

		//handle gap correctly at the start of DST
		DateTimeZone tz = DateTimeZone.getDefault();

		// A local time inside the spring-forward gap does not exist in the zone and would fail
		// conversion, so one extra hour moves past it, turning a skipped 02:00 into 03:00.
		if (tz.isLocalDateTimeGap(advanced))
			advanced = advanced.plusHours(1);

		return advanced.toDateTime();
	}

	@Override
	public boolean matches(DateTime instant)
	{
		final int value = instant.getHourOfDay();
		return matches(value);
	}
}
