package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Map-style access to an IData. Reads and writes go to the wrapped IData itself.
 */
public class IDataMap {
	private final IData data;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData data) {
		this.data = data == null ? IDataFactory.create() : data;
	}

	public IData getIData() {
		return data;
	}

	public Object get(String key) {
		IDataCursor c = data.getCursor();
		try {
			return IDataUtil.get(c, key);
		} finally {
			c.destroy();
		}
	}

	public void put(String key, Object value) {
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, key, value);
		c.destroy();
	}

	/** The value as text (numbers and booleans too), or null. */
	public String getAsString(String key) {
		IDataCursor c = data.getCursor();
		try {
			return IDataUtil.getString(c, key);
		} finally {
			c.destroy();
		}
	}

	/** The value as int: a number or numeric text, else 0. */
	public int getAsInteger(String key) {
		IDataCursor c = data.getCursor();
		try {
			return IDataUtil.getInt(c, key, 0);
		} finally {
			c.destroy();
		}
	}

	public IData getAsIData(String key) {
		Object v = get(key);
		return v instanceof IData ? (IData) v : null;
	}

	/** Follows a path of keys into nested IData. Null when a step finds nothing. */
	public Object getNested(Object[] path) {
		Object cur = data;
		for (Object step : path) {
			if (!(cur instanceof IData)) {
				return null;
			}
			cur = new IDataMap((IData) cur).get(String.valueOf(step));
		}
		return cur;
	}
}
