package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}

	/** Each row is {key, value}, kept in row order. */
	public static IData create(Object[][] rows) {
		Values v = new Values();
		if (rows != null) {
			IDataCursor c = v.getCursor();
			for (Object[] row : rows) {
				c.insertAfter((String) row[0], row.length > 1 ? row[1] : null);
			}
			c.destroy();
		}
		return v;
	}
}
