import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import com.zallador.is.scheduler.DaysOfMonthSchedule;
import com.zallador.is.scheduler.DaysOfWeekSchedule;
import com.zallador.is.scheduler.FieldSchedule;
import com.zallador.is.scheduler.HoursSchedule;
import com.zallador.is.scheduler.MinutesSchedule;
import com.zallador.is.scheduler.MonthsSchedule;

/**
 * Builds field schedules from its arguments and shows, for an instant, whether each matches and
 * where it advances to, then the first instant at or after it that all schedules match.
 *
 * Usage: SchedulerExample (months|days|weekdays|hours|minutes VALUES)... INSTANT [ZONE]
 * VALUES is a comma list such as 1,5 or '*' (every value matches); INSTANT a local time such as
 * 2026-03-29T01:30; ZONE a zone id such as Europe/Berlin (default: the JVM's zone).
 * Example: SchedulerExample hours 1,5 minutes 0,30 2026-03-29T01:45 Europe/Berlin
 */
public class SchedulerExample
{
	public static void main(String[] args)
	{
		List<String> names = new ArrayList<String>();
		List<FieldSchedule> schedules = new ArrayList<FieldSchedule>();
		int i = 0;
		try
		{
			for (; i + 1 < args.length && isField(args[i]); i += 2)
			{
				names.add(args[i]);
				schedules.add(build(args[i], values(args[i + 1])));
			}
		}
		catch (RuntimeException e)
		{
			System.out.println("error: " + e.getMessage());
			System.exit(1);
		}
		if (schedules.isEmpty() || i >= args.length)
		{
			System.out.println("usage: SchedulerExample (months|days|weekdays|hours|minutes VALUES)... INSTANT [ZONE]");
			System.exit(2);
		}
		if (i + 1 < args.length)
			DateTimeZone.setDefault(DateTimeZone.forID(args[i + 1]));
		DateTime start = LocalDateTime.parse(args[i]).toDateTime();

		System.out.println("instant " + start);
		for (int s = 0; s < schedules.size(); s++)
		{
			FieldSchedule fs = schedules.get(s);
			DateTime next = fs.advance(start);
			System.out.println(names.get(s) + " " + fs + ": matches " + fs.matches(start)
				+ ", advances to " + next + " (matches " + fs.matches(next) + ")");
		}
		System.out.println("first match: " + firstMatch(schedules, start));
	}

	/** Advances by the first schedule, in argument order, that does not match until all match (at most 100000 steps). */
	static DateTime firstMatch(List<FieldSchedule> schedules, DateTime t)
	{
		for (int step = 0; step < 100000; step++)
		{
			FieldSchedule failing = null;
			for (FieldSchedule fs : schedules)
			{
				if (!fs.matches(t))
				{
					failing = fs;
					break;
				}
			}
			if (failing == null)
				return t;
			t = failing.advance(t);
		}
		return null;
	}

	static boolean isField(String name)
	{
		return name.matches("months|days|weekdays|hours|minutes");
	}

	static List<Integer> values(String list)
	{
		List<Integer> values = new ArrayList<Integer>();
		if (!list.equals("*"))
			for (String v : list.split(","))
				values.add(Integer.valueOf(v.trim()));
		return values;
	}

	static FieldSchedule build(String name, List<Integer> values)
	{
		switch (name)
		{
			case "months": return new MonthsSchedule(values);
			case "days": return new DaysOfMonthSchedule(values);
			case "weekdays": return new DaysOfWeekSchedule(values);
			case "hours": return new HoursSchedule(values);
			default: return new MinutesSchedule(values);
		}
	}
}
