package com.wm.data;

/**
 * An ordered set of key/value pairs (a pipeline or document). Created by IDataFactory; read and
 * written through a cursor.
 */
public interface IData {
	IDataCursor getCursor();
}
