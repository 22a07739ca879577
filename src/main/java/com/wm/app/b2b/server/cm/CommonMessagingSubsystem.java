package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

/**
 * The common messaging subsystem of the server: holds the connection alias configuration and the
 * trigger configuration. Created once, when the server starts; the aliases start when their
 * packages are processed or when the first alias is created.
 */
public class CommonMessagingSubsystem {

	private static CommonMessagingSubsystem _instance;

	private final RuntimeConfiguration _runtimeConfiguration;
	private final TriggerConfiguration _triggerConfiguration;

	private CommonMessagingSubsystem() {
		_runtimeConfiguration = new RuntimeConfiguration();
		_triggerConfiguration = new TriggerConfiguration(this);
	}

	public static synchronized CommonMessagingSubsystem getInstance() {
		if (_instance == null) {
			_instance = new CommonMessagingSubsystem();
		}
		return _instance;
	}

	public RuntimeConfiguration getRuntimeConfiguration() {
		return _runtimeConfiguration;
	}

	public TriggerConfiguration getTriggerConfiguration() {
		return _triggerConfiguration;
	}

	/**
	 * Stops the monitor and every connection alias (their triggers stop with them).
	 */
	public void shutdown() {
		_runtimeConfiguration.shutdown();
		JournalLogger.logInfo(CommonMessagingBundle.SHUTDOWN, 173);
	}
}
