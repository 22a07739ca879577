/*
 * Schedule field keyed on the day of the month: matches accepts an instant whose day-of-month is a
 * configured value, and advance steps to the next day's start.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class DaysOfMonthSchedule extends FieldSchedule
{
	public DaysOfMonthSchedule()
	{
		super();
	}

	public DaysOfMonthSchedule(Collection<Integer> value)
	{
		super(value);
        // Bounds 1 and 31 cover every day any month can have.
        validate( 1, 31 );
	}

	public DaysOfMonthSchedule(Integer... value)
	{
		this(Arrays.asList(value));
	}

	@Override
	public DateTime advance(DateTime start)
	{
		// Adds a day before truncating, so any time on the 10th yields midnight starting the 11th.
		return start.plusDays(1).toLocalDate().toDateTimeAtStartOfDay();
	}

	@Override
	public boolean matches(DateTime instant)
	{
		final int value = instant.getDayOfMonth();
		return matches(value);
	}
}
