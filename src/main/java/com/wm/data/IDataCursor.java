package com.wm.data;

/**
 * A position in an IData. A new cursor stands before the first entry (home). After a move that
 * finds nothing the cursor is home again and getKey/getValue return null.
 */
public interface IDataCursor {
	/** Moves to the first entry. */
	boolean first();

	/** Moves to the first entry with this key. */
	boolean first(String key);

	/** Moves to the entry after the current one (from home: the first). */
	boolean next();

	/** Moves to the last entry. */
	boolean last();

	/** Moves before the first entry. */
	void home();

	String getKey();

	Object getValue();

	/** Replaces the value of the current entry; does nothing at home. */
	void setValue(Object value);

	/** Inserts an entry after the current one (at home: at the start) and moves onto it. */
	void insertAfter(String key, Object value);

	/** Inserts an entry before the current one (at home: at the start) and moves onto it. */
	void insertBefore(String key, Object value);

	/** Removes the current entry; the cursor then stands on the entry before it (or home). */
	boolean delete();

	/** Releases the cursor. */
	void destroy();
}
