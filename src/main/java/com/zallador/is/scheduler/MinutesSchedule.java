/*
 * Schedule field keyed on the minute of the hour (0 to 59): matches tests an instant's minute, and
 * advance moves one minute forward.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class MinutesSchedule extends FieldSchedule
{
	public MinutesSchedule()
	{
		super();
	}

	public MinutesSchedule(Collection<Integer> value)
	{
		super(value);
        validate( 0, 59 );
	}

	public MinutesSchedule(Integer... value)
	{
		this(Arrays.asList(value));
	}

	@Override
	public DateTime advance(DateTime start)
	{
		// Seconds are kept, so 10:15:30 advances to 10:16:30.
		return start.plusMinutes(1);
	}

	@Override
	public boolean matches(DateTime instant)
	{
		final int value = instant.getMinuteOfHour();
		return matches(value);
	}
}
