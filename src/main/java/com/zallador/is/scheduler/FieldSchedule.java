package com.zallador.is.scheduler;

import java.util.Collection;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * The values one calendar field may take in a schedule. A schedule built with no values (the
 * no-argument constructor, or an empty collection) restricts nothing and matches every value.
 */
public abstract class FieldSchedule
{
	private final TreeSet<Integer> _values;

	protected FieldSchedule()
	{
		_values = new TreeSet<Integer>();
	}

	protected FieldSchedule(Collection<Integer> values)
	{
		_values = new TreeSet<Integer>(values);
	}

	/** The next instant to try after start. */
	public abstract DateTime advance(DateTime start);

	public abstract boolean matches(DateTime instant);

	protected boolean matches(int value)
	{
		return _values.isEmpty() || _values.contains(value);
	}

	/** Throws a RuntimeException naming the values outside min..max. */
	protected void validate(int min, int max)
	{
		new Validator(min, max).validate(_values);
	}

	@Override
	public String toString()
	{
		return _values.isEmpty() ? "*" : _values.toString();
	}
}
