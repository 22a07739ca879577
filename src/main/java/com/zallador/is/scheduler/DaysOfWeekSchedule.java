/*
 * Schedule field keyed on the day of the week, using Joda numbering 1 (Monday) to 7 (Sunday);
 * advance steps to the start of the following day.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class DaysOfWeekSchedule extends FieldSchedule
{
	public DaysOfWeekSchedule()
	{
		super();
	}

	public DaysOfWeekSchedule(Collection<Integer> value)
	{
		super(value);
        validate( 1, 7 );
	}

	public DaysOfWeekSchedule(Integer... value)
	{
		this(Arrays.asList(value));
	}

	@Override
	public DateTime advance(DateTime start)
	{
		// Truncates to midnight first, then adds a day, so a Friday at 23:59 yields Saturday's
		// start.
		return start.toLocalDate().toDateTimeAtStartOfDay().plusDays(1);
	}

	@Override
	public boolean matches(DateTime instant)
	{
		final int value = instant.getDayOfWeek();
		return matches(value);
	}
}
