package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the running migration: its feedback provider and the events recorded so far.
 */
public class MigrationApp {
	private static UserFeedbackProvider userFeedbackProvider;
	private static final List<MigrationEvent> events = new ArrayList<>();

	/** Starts a run with the provider: earlier events are dropped. */
	public static synchronized void start(UserFeedbackProvider provider) {
		userFeedbackProvider = provider;
		events.clear();
	}

	public static synchronized UserFeedbackProvider getUserFeedbackProvider() {
		return userFeedbackProvider;
	}

	public static void addMigrationEvent(MigrationEvent event) {
		synchronized (MigrationApp.class) {
			events.add(event);
		}
		UserFeedbackProvider provider = getUserFeedbackProvider();
		if (provider != null) {
			provider.showEvent(event);
		}
	}

	public static synchronized List<MigrationEvent> getMigrationEvents() {
		return new ArrayList<>(events);
	}
}
