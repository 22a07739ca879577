package com.wm.util;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * The IData of this server: entries keep their insertion order; a key may occur more than once
 * when inserted through a cursor, and put replaces the first entry with the key.
 */
public class Values implements IData {
	private final List<String> keys = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public Values() {
	}

	/** The IData as Values: itself when it is one, otherwise a copy of its entries. */
	public static Values use(IData data) {
		if (data == null || data instanceof Values) {
			return (Values) data;
		}
		Values v = new Values();
		IDataCursor c = data.getCursor();
		while (c.next()) {
			v.keys.add(c.getKey());
			v.values.add(c.getValue());
		}
		c.destroy();
		return v;
	}

	public IDataCursor getCursor() {
		return new Cursor();
	}

	/** Replaces the value of the first entry with this key, or appends one. */
	public synchronized void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(i, value);
		}
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			Object v = values.get(i);
			sb.append(keys.get(i)).append('=').append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : v);
		}
		return sb.append('}').toString();
	}

	private class Cursor implements IDataCursor {
		private int pos = -1;

		private boolean at(int i) {
			if (i >= 0 && i < keys.size()) {
				pos = i;
				return true;
			}
			pos = -1;
			return false;
		}

		public boolean first() {
			return at(0);
		}

		public boolean first(String key) {
			synchronized (Values.this) {
				return at(keys.indexOf(key));
			}
		}

		public boolean next() {
			return at(pos + 1);
		}

		public boolean last() {
			return at(keys.size() - 1);
		}

		public void home() {
			pos = -1;
		}

		public String getKey() {
			synchronized (Values.this) {
				return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
			}
		}

		public Object getValue() {
			synchronized (Values.this) {
				return pos >= 0 && pos < values.size() ? values.get(pos) : null;
			}
		}

		public void setValue(Object value) {
			synchronized (Values.this) {
				if (pos >= 0 && pos < values.size()) {
					values.set(pos, value);
				}
			}
		}

		private void insert(int i, String key, Object value) {
			synchronized (Values.this) {
				i = Math.min(Math.max(i, 0), keys.size());
				keys.add(i, key);
				values.add(i, value);
				pos = i;
			}
		}

		public void insertAfter(String key, Object value) {
			insert(pos < 0 ? 0 : pos + 1, key, value);
		}

		public void insertBefore(String key, Object value) {
			insert(pos < 0 ? 0 : pos, key, value);
		}

		public boolean delete() {
			synchronized (Values.this) {
				if (pos < 0 || pos >= keys.size()) {
					return false;
				}
				keys.remove(pos);
				values.remove(pos);
				pos--;
				return true;
			}
		}

		public void destroy() {
			pos = -1;
		}
	}
}
