/*
 * A checked exception that carries only a message.
 */
package com.wm.util;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
