package com.wm.app.b2b.server.cm.admin;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * A named connection to a messaging provider, kept in a package. Tracks the connection status
 * and notifies its observers (the trigger configuration) with the new ConnectionStatus on each
 * change. Subclasses open and close the real connection in connect() and disconnect().
 */
public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias> {

	public static enum ConnectionType { MQTT3, MQTT5 }

	public static enum ConnectionStatus { STOPPED, STARTING, RUNNING, STOPPING }

	public static enum FailedStateCode { TRIGGER_FAILED_WHILE_STARTING, TRIGGER_FAILED_WHILE_RUNNING }

	public static final String KEY_NAME = "aliasName";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PACKAGE = "packageName";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_CLIENT_ID = "clientId";

	/** Name of the alias; constant once created. */
	private final String _name;
	private String _package;
	private volatile boolean _enabled = true;
	private String _clientId;

	private volatile ConnectionStatus _status = ConnectionStatus.STOPPED;
	private volatile int _failedAttempts;
	private volatile Throwable _lastError;
	private volatile boolean _triggerDependency;

	/** Triggers of this alias that failed, by name; retried by checkForFailedTriggers. */
	private final Map<String, FailedStateCode> _failedTriggers = new LinkedHashMap<>();

	/** Serializes starting and stopping. */
	private final Object _stateLock = new Object();

	protected ConnectionAlias(IData data) throws CommonMessagingException {
		String name = data == null ? null : IDataUtil.getString(data.getCursor(), KEY_NAME);
		if (name == null || name.trim().length() == 0) {
			throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, KEY_NAME);
		}
		_name = name.trim();
	}

	/**
	 * Creates an alias of the given type from its data; only MQTT3 is supported.
	 */
	public static ConnectionAlias createConnectionAlias(ConnectionType type, IData data) throws CommonMessagingException {
		if (type != ConnectionType.MQTT3) {
			throw new CommonMessagingException(CommonMessagingBundle.INVALID_PARAMETER, KEY_TYPE, type);
		}
		return new MQTTConnectionAlias(data);
	}

	public abstract ConnectionType getType();

	protected abstract void connect() throws CommonMessagingException;

	/** Subclasses close their connection after calling this. */
	protected void disconnect() {
		JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Disconnecting connection alias " + _name);
	}

	/**
	 * Sets the package, enabled flag and client id; a key that is absent keeps the current value.
	 */
	public void setFromData(IData data) throws CommonMessagingException {
		IDataCursor cr = data.getCursor();
		try {
			if (cr.first(KEY_PACKAGE)) {
				String pkg = IDataUtil.getString(cr, KEY_PACKAGE);
				pkg = (pkg == null || pkg.trim().length() == 0) ? null : pkg.trim();
				if (pkg != null && !new File(Config.getProperty(".", "watt.server.home"), "packages/" + pkg).isDirectory()) {
					throw new CommonMessagingException(CommonMessagingBundle.INVALID_PARAMETER, KEY_PACKAGE, pkg);
				}
				_package = pkg;
			}
			if (cr.first(KEY_ENABLED)) {
				_enabled = getBooleanFromIData(cr, KEY_ENABLED);
			}
			if (cr.first(KEY_CLIENT_ID)) {
				String id = IDataUtil.getString(cr, KEY_CLIENT_ID);
				_clientId = (id == null || id.trim().length() == 0) ? null : id.trim();
			}
		} finally {
			cr.destroy();
		}
	}

	/**
	 * The settings of this alias; with includeRuntimeData also its status, last error and whether
	 * triggers depend on it.
	 */
	public IData getAsData(boolean includeRuntimeData) {
		IData data = IDataFactory.create();
		IDataCursor cr = data.getCursor();
		IDataUtil.put(cr, KEY_NAME, _name);
		IDataUtil.put(cr, KEY_TYPE, getType().name());
		IDataUtil.put(cr, KEY_PACKAGE, _package);
		IDataUtil.put(cr, KEY_ENABLED, _enabled);
		IDataUtil.put(cr, KEY_CLIENT_ID, _clientId);
		if (includeRuntimeData) {
			IDataUtil.put(cr, "status", _status.name());
			Throwable err = _lastError;
			if (err != null) {
				IDataUtil.put(cr, "lastError", err.toString());
			}
			IDataUtil.put(cr, "triggerDependency", _triggerDependency);
		}
		cr.destroy();
		return data;
	}

	/** A Boolean value, or text "true" in any case; anything else is false. */
	protected boolean getBooleanFromIData(IDataCursor cr, String key) {
		Object value = IDataUtil.get(cr, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	public String getName() {
		return _name;
	}

	public String getPackage() {
		return _package;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	/** The configured client id, or the alias name when none is set. */
	protected String getClientId() {
		return _clientId != null ? _clientId : _name;
	}

	public ConnectionStatus getStatus() {
		return _status;
	}

	public boolean isConnected() {
		return _status == ConnectionStatus.RUNNING;
	}

	/**
	 * Connects an enabled, stopped alias. On failure the alias is STOPPED again and the error is
	 * thrown; the caller records it.
	 */
	public void startConnection() throws CommonMessagingException {
		synchronized (_stateLock) {
			if (!_enabled || _status != ConnectionStatus.STOPPED) {
				return;
			}
			setStatus(ConnectionStatus.STARTING);
			try {
				connect();
			} catch (CommonMessagingException | RuntimeException e) {
				setStatus(ConnectionStatus.STOPPED);
				throw e;
			}
			_failedAttempts = 0;
			_lastError = null;
			setStatus(ConnectionStatus.RUNNING);
			JournalLogger.logInfo(CommonMessagingBundle.CONNECTION_ALIAS_STARTED, 173, new String[] { _name });
		}
	}

	/** Disconnects a started alias; observers see STOPPING, then STOPPED. */
	public void stopConnection() {
		synchronized (_stateLock) {
			if (_status == ConnectionStatus.STOPPED) {
				return;
			}
			setStatus(ConnectionStatus.STOPPING);
			try {
				disconnect();
			} finally {
				setStatus(ConnectionStatus.STOPPED);
			}
			JournalLogger.logInfo(CommonMessagingBundle.CONNECTION_ALIAS_STOPPED, 173, new String[] { _name });
		}
	}

	/**
	 * Enables the alias and tries to start it. A failure is logged and recorded, not thrown: the
	 * alias stays enabled and the monitor retries it.
	 */
	public void enableAndStartConnection() {
		_enabled = true;
		try {
			startConnection();
		} catch (Exception ex) {
			_failedAttempts = 1;
			_lastError = ex;
			JournalLogger.logError(CommonMessagingBundle.ERROR_STARTING_CONNECTION_ALIAS, 173, new String[] { _name, ex.toString() });
		}
	}

	public void disableAndStopConnection() {
		_enabled = false;
		stopConnection();
	}

	/** Stops the alias for good: drops its observers and failed triggers. */
	public void shutdown() {
		stopConnection();
		deleteObservers();
		synchronized (_failedTriggers) {
			_failedTriggers.clear();
		}
	}

	/**
	 * Called when the provider reports the connection lost: logs it and stops the alias, which
	 * the monitor then restarts.
	 */
	protected void reportFailureAndStop(Throwable cause) {
		JournalLogger.logError(CommonMessagingBundle.CONNECTION_ALIAS_EXCEPTION, 173, new String[] { _name, String.valueOf(cause) });
		_lastError = cause;
		_failedAttempts = 0;
		stopConnection();
	}

	/**
	 * The failures counted so far for this error; an error other than the last one counts anew.
	 */
	public int getFailedAttempts(Exception ex) {
		Throwable last = _lastError;
		if (last == null || ex == null || !last.toString().equals(ex.toString())) {
			return 0;
		}
		return _failedAttempts;
	}

	public void setFailedAttempts(int attempts) {
		_failedAttempts = attempts;
	}

	public void setLastError(Exception ex) {
		_lastError = ex;
	}

	public void setTriggerDependency(boolean dependent) {
		_triggerDependency = dependent;
	}

	public void addFailedTrigger(String triggerName, FailedStateCode code) {
		synchronized (_failedTriggers) {
			_failedTriggers.put(triggerName, code);
		}
	}

	public void removeFailedTrigger(String triggerName) {
		synchronized (_failedTriggers) {
			_failedTriggers.remove(triggerName);
		}
	}

	/**
	 * Restarts the triggers of this alias that failed; those that no longer exist are forgotten.
	 */
	public void checkForFailedTriggers() {
		String[] names;
		synchronized (_failedTriggers) {
			if (_failedTriggers.isEmpty()) {
				return;
			}
			names = _failedTriggers.keySet().toArray(new String[0]);
		}
		TriggerConfiguration tc = CommonMessagingSubsystem.getInstance().getTriggerConfiguration();
		for (String name : names) {
			if (tc.getTrigger(name) == null) {
				removeFailedTrigger(name);
			}
		}
		JournalLogger.logInfo(CommonMessagingBundle.FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART, 173, new String[] { _name });
		if (tc.startTriggers(this, names)) {
			JournalLogger.logInfo(CommonMessagingBundle.FAILED_TRIGGER_MONITOR_SUCCEEDED, 173, new String[] { _name });
		} else {
			JournalLogger.logWarning(CommonMessagingBundle.FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED, 173, new String[] { _name });
		}
	}

	/** Natural order: by name. */
	@Override
	public int compareTo(ConnectionAlias other) {
		return _name.compareTo(other._name);
	}

	private void setStatus(ConnectionStatus status) {
		_status = status;
		setChanged();
		notifyObservers(status);
	}
}
