package com.wm.app.b2b.server;

/**
 * A session of the server: an id, a name, the user it runs as; it expires when older than its
 * timeout.
 */
public class Session {
	/** How a trigger uses the session. */
	public enum TriggerSessionType {
		Shared, PerExecution
	}

	private final String id;
	private final String name;
	private final long created = System.currentTimeMillis();
	private final long timeout;
	private volatile User user;
	private volatile TriggerSessionType triggerSessionType;

	Session(String id, String name, long timeout) {
		this.id = id;
		this.name = name;
		this.timeout = timeout;
	}

	public String getSessionID() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setTriggerSessionType(TriggerSessionType type) {
		triggerSessionType = type;
	}

	boolean isExpired(long now) {
		return now - created > timeout;
	}
}
