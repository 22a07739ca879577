package com.wm.data;

/**
 * Static helpers working on a cursor. Reads move the cursor to the key found (or home).
 */
public class IDataUtil {
	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	/** A String value, or the text of a number, boolean or character; otherwise null. */
	public static String getString(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		if (v instanceof String) {
			return (String) v;
		}
		if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
			return v.toString();
		}
		return null;
	}

	/** As getString, but null for an empty string. */
	public static String getNonEmptyString(IDataCursor cursor, String key) {
		String s = getString(cursor, key);
		return s == null || s.isEmpty() ? null : s;
	}

	/** A number or numeric string as int; the default when missing or not a number. */
	public static int getInt(IDataCursor cursor, String key, int defaultValue) {
		Object v = get(cursor, key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		return v instanceof IData ? (IData) v : null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		return v instanceof IData[] ? (IData[]) v : null;
	}

	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		return v instanceof String[] ? (String[]) v : null;
	}

	/** Replaces the value of the first entry with this key, or appends a new entry. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}

	/** Removes the first entry with this key. */
	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) {
			cursor.delete();
		}
	}
}
