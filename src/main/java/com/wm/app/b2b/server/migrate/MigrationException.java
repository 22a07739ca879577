package com.wm.app.b2b.server.migrate;

/**
 * A migration that cannot go on.
 */
public class MigrationException extends Exception {
	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}
}
