package com.wm.app.b2b.server.scheduler.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the scheduler. Int codes become keys through getBundleCodeAsString.
 */
public class SchedBundle extends ListResourceBundle {
	/** Arguments: the value, the lower bound, the upper bound. */
	public static final int VALUE_OUT_OF_RANGE = 1;
	/** Arguments: the values in ascending order, the lower bound, the upper bound. */
	public static final int VALUES_OUT_OF_RANGE = 2;

	public static String getBundleCodeAsString(int code) {
		return "sched." + code;
	}

	static final Object[][] contents = {
		{getBundleCodeAsString(VALUE_OUT_OF_RANGE), "Value {0,number,#} is out of range: it must be between {1} and {2}."},
		{getBundleCodeAsString(VALUES_OUT_OF_RANGE), "Values {0} are out of range: they must be between {1} and {2}."},
	};

	protected Object[][] getContents() {
		return contents;
	}
}
