/*
 * Schedule field keyed on the month of the year, 1 (January) to 12 (December): matches tests an
 * instant's month, and advance jumps to the next month's first day.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class MonthsSchedule extends FieldSchedule
{
	public MonthsSchedule()
	{
		super();
	}

	public MonthsSchedule(Collection<Integer> value)
	{
		super(value);
        validate( 1, 12 );
	}

	public MonthsSchedule(Integer... value)
	{
		this(Arrays.asList(value));
	}

	@Override
	public DateTime advance(DateTime start)
	{
		// Moving to day 1 before adding a month avoids end-of-month clamping; any time in January
		// yields midnight on the first of February.
		return start.withDayOfMonth(1).toLocalDate().toDateTimeAtStartOfDay().plusMonths(1);
	}

	@Override
	public boolean matches(DateTime instant)
	{
		final int value = instant.getMonthOfYear();
		return matches(value);
	}
}
