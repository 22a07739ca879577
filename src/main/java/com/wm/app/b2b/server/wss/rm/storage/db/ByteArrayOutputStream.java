package com.wm.app.b2b.server.wss.rm.storage.db;

/**
 * A byte array output stream whose buffer is read without copying; only the first size() bytes
 * of array() are written data.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public byte[] array() {
		return buf;
	}
}
