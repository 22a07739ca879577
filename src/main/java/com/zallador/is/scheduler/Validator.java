/*
 * Checks a sorted set of integers against optional inclusive bounds and throws a RuntimeException
 * with a localized scheduler message when any value falls outside; a null bound leaves that side
 * unchecked.
 */
package com.zallador.is.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;

import java.util.TreeSet;

public class Validator
{
    private final Integer _min;
    private final Integer _max;

    public Validator(Integer min, Integer max)
    {
        _min = min;
        _max = max;
    }

    public void validate(TreeSet<Integer> values)
    {
        final TreeSet<Integer> violations = new TreeSet<Integer>();

        // headSet excludes _min, so with bounds 1 and 12 the set {0, 5, 13} flags 0 here and 13
        // below.
        if (_min != null)
            violations.addAll(values.headSet(_min));

        // The false flag excludes _max itself, so 12 passes.
        if (_max != null)
            violations.addAll(values.tailSet(_max, false));

        if (!violations.isEmpty())
        {
            final String message;

            // For {0, 13} the set message is used with the whole set as its argument.
            if (violations.size() == 1)
                message = message(violations.first());
            else
                message = message(violations);

            throw new RuntimeException(message);
        }
    }

    protected String message(Integer value)
    {
        final int code = SchedBundle.VALUE_OUT_OF_RANGE;
        // A null bound is rendered as the text "null".
        final Object[] args =
        {
            value,
            String.valueOf(_min),
            String.valueOf(_max)
        };

        return message(code, args);
    }

    protected String message(TreeSet<Integer> values)
    {
        final int code = SchedBundle.VALUES_OUT_OF_RANGE;
        final Object[] args =
        {
            values,
            String.valueOf(_min),
            String.valueOf(_max)
        };

        return message(code, args);
    }

    protected String message(int code, Object[] args)
    {
        // Maps the numeric code to its bundle key and formats the SchedBundle text with the
        // arguments.
        final String key = SchedBundle.getBundleCodeAsString(code);

        return BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()), key, args);
    }
}
