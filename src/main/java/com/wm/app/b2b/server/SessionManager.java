package com.wm.app.b2b.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and ends the sessions of the server. Sessions older than their timeout are dropped
 * when the next one is created.
 */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	private SessionManager() {
	}

	/** The server's session manager. */
	public static SessionManager create() {
		return instance;
	}

	/**
	 * @param timeout how long the session may live, in milliseconds
	 * @param name a name for the session
	 */
	public Session createContext(long timeout, String name) {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(s -> s.isExpired(now));
		Session s = new Session(UUID.randomUUID().toString(), name, timeout);
		sessions.put(s.getSessionID(), s);
		return s;
	}

	public void deleteContext(String sessionID) {
		if (sessionID != null) {
			sessions.remove(sessionID);
		}
	}
}
