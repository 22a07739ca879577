package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the runtime configuration for the common messaging subsystem, and takes
 * appropriate runtime action when the configuration is inserted/deleted/modified.
 * 
 * Includes maintenance of start up/shut down logic, and package class loading 
 * commands.
 * 
 * Thread safety: locks on the connection alias cache when operating on it.
 * Assumes that, once added to the cache, the alias itself will handle thread
 * safety, and that this object therefore does not have to lock on it.
 * 
 * Rather than lock on the subsystem for bulk operations like startup() and
 * shutdown(), only locks the cache object as a container, so multiple
 * instance operations are not blocked by command/administrative operations.
 */
public class RuntimeConfiguration 
{	
	/**
	 * Tracks the configuration in memory:
	 */
	private HashMap<String, ConnectionAlias> _connectionAliases = new HashMap<>();
	/**
	 * A single scheduler thread means monitor and retry cycles never overlap. A mode switch
	 * replaces the job rather than adding a second one.
	 */
	private ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture _monitorHandle;
	
	/**
	 * TRUE once the subsystem has started once:
	 */
	private boolean _started = false;

	/**
	 * To synchronize access to the cache of aliases
	 */
	private final Object _connectionAliasLock = new Object();
	private final Object _monitorLock = new Object();
	
	/**
	 * ConnectionAlias monitoring modes:
	 * MONITOR_MODE: to check for updates/failures and new aliases
	 * RETRY_MODE:   to restart only failed aliases.
	 * CANCEL_MODE:  just cancel the thread
	 */
	private static final int MONITOR_MODE = 0;
	private static final int RETRY_MODE   = 1;
	private static final int CANCEL_MODE  = 9;
	
	/**
	 * The number of seconds to wait between each retry cycle.
	 * Small retry values make the server start up faster if the broker was 
	 * delayed in starting up first, but this may give admins the feeling
	 * that there IS a problem with the connection.
	 */
	private static final String RETRY_PERIOD_PROPERTY = "watt.server.commonmessaging.connection.retryPeriod";
	private static final int    RETRY_PERIOD_DEFAULT  = 20;
	/**
	 * These periods are read once, when the class is initialized. Changing either property later
	 * has no effect on a running server.
	 */
	private static final int    RETRY_PERIOD          = Config.getPositiveIntProperty(RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);

	/**
	 * The number of seconds to wait between each monitor cycle when monitoring in steady state:
	 */
	private static final String MONITOR_PERIOD_PROPERTY = "watt.server.commonmessaging.connection.monitorPeriod";
	private static final int    MONITOR_PERIOD_DEFAULT  = 45;
	private static final int    MONITOR_PERIOD          = Config.getPositiveIntProperty(MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);
	
	/**
	 * Strings used by the security log:
	 */
	private static final String secEventType = "CONFIGURATION";
	private static final String SUCCESS      = "SUCCESS";

	//--------------------Connection Alias Management----------------------//
	/**
	 * Creates a new named connection alias that will be listed together with the existing connection aliases: 
	 * connects all new connection aliases in the list. Also persists the connection details in its package.
	 * New connection alias names must be unique: new connection aliases with duplicate
	 * names will be rejected.
	 *  
	 * @param aliasType
	 * @param data parameters to the connection
	 * @return new ConnectionAlias
	 * @throws Exception
	 */
	public ConnectionAlias createConnectionAlias(ConnectionAlias.ConnectionType aliasType, IData data) throws Exception
	{
		// 
		// At this time we only support the 'MQTT3' type.
		//
		if (!aliasType.equals(ConnectionAlias.ConnectionType.MQTT3))
		{
			// throw an exception 
			throw new Exception("Unsupported ConnectionAlias.type: " + aliasType.name());
		}
		
		// The create function throws exceptions if it cannot be created.
		final ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3, data);

		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "266", SUCCESS, new Object[] {newAlias.getName()});
		}

		// Add the connectionAlias into the current in-memory cache
		// Synchronized with the startup() and shutdown() calls:
		synchronized(_connectionAliasLock) 
		{
			// If this is the first ConnectionAlias added, startup the monitor and cronjob.
			boolean isFirstAlias = false;
			// This must be captured before addToCache, because afterwards the cache is never
			// empty. Only the first alias added to an empty cache triggers startup().
			if (_connectionAliases.isEmpty())
			{
				isFirstAlias = true;
			}
			
			// Add or throw an exception if there is an alias is already cached:
			addToCache(newAlias);
			
			// Add to the common messaging configuration database file, for persistence
			PkgConfigurationIO.addToPackage(newAlias);
			
			// If the ConnectionAlias being added is the first one, start the scheduler
			if (isFirstAlias)
			{
				// start up and schedule for MONITOR_MODE, which will start and monitor
				// all connectionAliases at a set interval:
				startup();
			}
			
			// re-register (or register) any triggers associated to the newly added ConnectionAlias
			TriggerConfiguration tc = CommonMessagingSubsystem.getInstance().getTriggerConfiguration();
			tc.reregisterAssociatedTriggers(newAlias);
		}

		return newAlias;
	}
	
	/**
	 * Updates this connection alias in memory, and persists it to its package directory if different.
	 * 
	 * @param  aliasName name of the alias, constant for this connection alias
	 * @param data parameters to the connection.
	 * @throws Exception 
	 */
	public void updateConnectionAlias(String aliasName, IData data) throws Exception
	{
		// Name is always mandatory:
		if (aliasName == null || aliasName.length() < 1)
		{
			throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		
		// This is declared outside the lock so the audit entry after the lock can use the alias
		// name.
		ConnectionAlias alias = null;
		
		// Have to hold this lock until moved into the new package
		synchronized(_connectionAliasLock) 
		{
			alias = getConnectionAlias(aliasName);
			
			// Remember the original package
			String originalPkgName = alias.getPackage();
			
			if (alias == null)
			{
				throw new CommonMessagingException(CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);
			}
			
			// Set the variable data from the document.
			alias.setFromData(data);

			// Update the ConnectionAlias related data in the common messaging configuration database file
			updateAliasInPackage(alias, originalPkgName);
		} 
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "268", SUCCESS, new Object[] {alias.getName()});
		}
	}
	
	/**
	 * Removes a connection alias. The connection is prevented from restarting automatically and
	 * is disconnected, and then removed from the list of cached aliases.
	 * 
	 * @param aliasName the name of a connection alias.
	 * @throws Exception Removal of non-existent connection alias throws exception 
	 */
	public void deleteConnectionAlias(String aliasName) throws Exception
	{
		// Name is always mandatory:
		if (aliasName == null || aliasName.length() < 1)
		{
			throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		
		ConnectionAlias alias = null;
		
		synchronized(_connectionAliasLock) 
		{
			// This reads the map directly instead of calling getConnectionAlias, so the not-found
			// case is reported by the null check below.
			alias = _connectionAliases.get(aliasName);
			if (alias == null)
			{
				// Not removable if it didn't exist
				throw new CommonMessagingException(CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);
			}
			// Disabling comes before removal, and both happen under the same lock as the monitor's
			// start pass. A cycle therefore cannot restart the alias in between, since only
			// enabled, STOPPED aliases are started.
			alias.disableAndStopConnection();
			_connectionAliases.remove(aliasName);
			
			// Remove the ConnectionAlias data in the common messaging configuration database file
			removeAliasFromPackage(alias);
		}
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[] {alias.getName()});
		}
	}
	
	/**
	 * Prevents the alias from starting automatically, and stops the alias. Connection aliases which are 
	 * disabled can be enabled using the API, via other services, or via Integration Server administration. 
	 * The alias must be present below the loaded common messaging configuration node:
	 * 
	 * @param aliasName
	 * @throws Exception The alias name must be present below the loaded configuration node
	 */
	public ConnectionAlias disableAndStopConnectionAlias(String aliasName) throws Exception
	{
		// Name is always mandatory:
		if (aliasName == null || aliasName.length() < 1)
		{
			throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		
		ConnectionAlias alias = null;
		
		// Have to hold this lock until moved into the new package
		synchronized(_connectionAliasLock) 
		{
			alias =getConnectionAlias(aliasName);
			if (alias == null)
			{
				throw new CommonMessagingException(CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);
			}
			alias.disableAndStopConnection();
			
			// Update the ConnectionAlias related data in the common messaging configuration database file
			updateAliasInPackage(alias);

		}
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "270", SUCCESS, new Object[] {alias.getName()});
		}
		
		return alias;
	}
	
	//------------------------Get and Set Functions--------------------------//
	
	/**
	 * Gets a single connection alias by name.
	 * @param aliasName name of an existing alias
	 * @return the connection alias
	 * @throws CommonMessagingException if the connection alias cannot be found
	 */
	public ConnectionAlias getConnectionAlias(String aliasName) throws CommonMessagingException
	{
		if (aliasName == null || aliasName.length() < 1)
		{
			throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		ConnectionAlias alias = _connectionAliases.get(aliasName);
		if (alias == null)
		{
			throw new CommonMessagingException(CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);
		}
		return alias;		
	}
	
	/**
	 * Checks if a connection alias with this name exists in the cache.
	 * 
	 * @param aliasName
	 * @return true if it does already, false if not
	 */
	public boolean doesConnectionAliasExist(String aliasName)
	{
		// Unlike getConnectionAlias, a null or empty name gives false instead of throwing.
		if (aliasName == null || aliasName.length() <= 0)
		{
			return false;
		}
		return _connectionAliases.containsKey(aliasName);		
	}
	
	/**
	 * Gets the configuration of all connection aliases as an IData containing an IData
	 * array keyed on "aliasDataList". Each IData in the array contains the data of
	 * one connection alias - the doc formats of nodes can be found in ConnectionAlias's getAsData().
	 * 
	 * @return an IData containing IData arrays for each alias
	 */
	public IData getAsData() 
	{
		IData out = IDataFactory.create();

		IDataCursor ic = out.getCursor();

		ConnectionAlias[] aliases = getSortedConnectionAliases();		

		IData[] aliasDataAry = new IData[aliases.length];
		for (int i = 0; i < aliases.length; i++)
		{
			aliasDataAry[i] = aliases[i].getAsData(true);
		}
		IDataUtil.put(ic, "aliasDataList", aliasDataAry);
		
		// The cursor is released before the document is returned. The order of the array matches
		// getSortedConnectionAliases.
		ic.destroy();		
		return out;
	}
	
	/**
	 * Starts up the configuration subsystem, and gives each ConnectionAlias one only attempt 
	 * to connect. If this fails, the subsystem is scheduled to try every few seconds to
	 * repair any dropped connections.
	 */
	private void startup()
	{
		JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, "Common Messaging subsystem is starting up");
		
		// If all connection aliases started, then continue to monitor at a defined, slightly
		// longer interval because we assume the connection is running as expected.
		if (startConnectionAliases())
		{
			monitorConnectionAliases(MONITOR_MODE);
		}
		// If the aliases had issues, then the monitor is set on retry mode
		else
		{
			monitorConnectionAliases(RETRY_MODE);
		}
		
		// _started only guards this one-time log entry. startup() itself runs again for every
		// loaded package that has aliases and for every first alias created.
		if (!_started)
		{
			JournalLogger.logInfo(CommonMessagingBundle.STARTED, 173);
			_started = true;
		}
	}
	
	/**
	 * Shuts down the common messaging subsystem and all components contained therein.
	 * Stops and shuts down all connection aliases
	 */
	void shutdown()
	{
		// Cancel the monitor of this instance:
		// (only available in the same node instance - other servers' monitors won't stop)
		monitorConnectionAliases(CANCEL_MODE);
		
		// Synchronized with any create or delete calls:
		synchronized(_connectionAliasLock) 
		{
			// The loop works on a snapshot of the aliases taken under the lock.
			ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
			_connectionAliases.values().toArray(aliases);

			for (int i=0; i<aliases.length; i++)
			{
				aliases[i].stopConnection();
				aliases[i].shutdown();
			}
		}
	}
	
	/**
	 * Start all the ConnectionAliases in cache, logging each alias in monitor mode.
	 * @return true if connected, false if any alias failed to connect
	 */
	private boolean startAndMonitorConnectionAliases()
	{
		// We monitor just once: 
		return startConnectionAliases(true);
	}

	/**
	 * Start all the connection aliases once, without monitor logging. 
	 * This is done at start-up and by the monitor in retry mode.
	 * 
	 * @return true TRUE if successful, FALSE if a connection has issues
	 */
	private boolean startConnectionAliases()
	{		
		return startConnectionAliases(false);
	}
	
	/**
	 * Starts the connection aliases, logging and recording any failures.
	 * @param monitor TRUE to log each alias in monitor mode
	 * @return TRUE if all connections succeeded.
	 */
	private boolean startConnectionAliases(boolean monitor)
	{
		// If the server is shutting down, just exit: no connections will work, nor are they
		// necessary at this stage. There's no point in trying to bring them up.

		if (Server.isShuttingDown())
		{
			// This counts as success, so startup() and a retry cycle both choose MONITOR_MODE
			// while the server is shutting down.
			return true;
		}
		
		boolean isTotalSuccess = true;
		// Synchronized with any create or delete calls:
		synchronized(_connectionAliasLock) 
		{
			ConnectionAlias[] aliases = getSortedConnectionAliases();

			// For any alias already connected, check if there are any failed triggers to reregister
			for (ConnectionAlias alias : aliases)
			{
				if (alias.isConnected())
				{
					alias.checkForFailedTriggers();
				}
			}
			
			// Then attempt to reconnect all aliases

			for (ConnectionAlias alias : aliases)
			{
				if (monitor)
				{
					// Log the information if we're monitoring:
					JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173,
							new String [] {alias.getName() + " in monitor mode. isEnabled=" + alias.isEnabled()});
				}
				
				// Only start the enabled connection aliases which are stopped:
				try
				{
					// Aliases that are connected or still starting are left alone. Repeated cycles
					// therefore only act on enabled aliases that have stopped.
					if (alias.isEnabled() && alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STOPPED))
					{
						alias.startConnection();
					}
				} 
				catch (Exception ex)
				{						
					// This sets how loud a failure is logged. The first failure logs an error and
					// sets the count to 1. The second logs a single "retrying" error with the
					// retry period, 20 seconds by default, and sets it to 2. Later failures only
					// go to debug, so a lasting outage gives two error entries per alias.
					switch (alias.getFailedAttempts(ex))
					{
					case 0:
						// First failure: log the error
						alias.setFailedAttempts(1);
						JournalLogger.logError(CommonMessagingBundle.ERROR_STARTING_CONNECTION_ALIAS, 173,
							new String [] {alias.getName(), ex.toString()});
						break;
					case 1:
						// Second failure: log a single 'has failed, retrying' message.
						alias.setFailedAttempts(2);
						JournalLogger.logError(CommonMessagingBundle.ERROR_STARTING_CONNECTION_ALIAS_RETRY, 173,
							new String [] {alias.getName(), String.valueOf(RETRY_PERIOD), ex.toString()});
						break;
					default:						
						// Else only log it at debug level.
						JournalLogger.logDebugPlus(5, CommonMessagingBundle.ERROR_STARTING_CONNECTION_ALIAS, 173,
							new String [] {alias.getName(), ex.toString()});
						break;
					}

					// At least one connection alias failed, so return false:
					isTotalSuccess = false;
					
					alias.setLastError(ex);
				}
			}
		}	
		return isTotalSuccess;
	}
	
	/**
	 * Enables the specified connection alias and starts it. Connections that
	 * are disabled will not restart automatically until enabled.
	 * 
	 * @param aliasName - the name of the alias to enable
	 * @throws Exception
	 */
	public ConnectionAlias enableAndStartConnectionAlias(String aliasName) throws Exception
	{
		ConnectionAlias alias = getConnectionAlias(aliasName);
		
		alias.enableAndStartConnection();
		
		// Update the ConnectionAlias related data in the common messaging configuration database file
		updateAliasInPackage(alias);
		
		return alias;
	}

	/**
	 * Returns a sorted array of connection aliases, in the aliases' natural order.
	 * 
	 * @return the array of configurations
	 */
	private MQTTConnectionAlias[] getSortedConnectionAliases()
	{
		MQTTConnectionAlias[] aliases = null;
		synchronized(_connectionAliasLock) 
		{
			// The array is typed MQTTConnectionAlias, so toArray throws ArrayStoreException if the
			// cache ever holds another alias type. createConnectionAlias accepts only MQTT3.
			aliases = new MQTTConnectionAlias[_connectionAliases.size()];
			_connectionAliases.values().toArray(aliases);
			if (aliases == null)
			{
				return new MQTTConnectionAlias[0];
			}			
			// Sorting gives getAsData and the start passes a stable order. It requires the cached
			// aliases to be mutually comparable.
			Arrays.sort(aliases);
			return aliases;
		}
	}
	
	/**
	 * Checks whether this connection alias already exists, and if it does not,
	 * adds it to the cache.
	 * 
	 * @param alias
	 * @throws Exception if this connection alias already exists.
	 */
	private void addToCache(ConnectionAlias alias) throws Exception
	{
		// This keys on the alias name, so the first alias with a given name wins. This method does
		// not lock; its callers hold _connectionAliasLock.
		if (_connectionAliases.containsKey(alias.getName()))
		{
			throw new CommonMessagingException(CommonMessagingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName());
		}
		
		JournalLogger.logDebugPlus(2, CommonMessagingBundle.REGISTERING_NEW_ALIAS, 173, 
				new String [] {alias.getName()});
		_connectionAliases.put(alias.getName(), alias);
	}
	
	/**
	 * Manages a scheduled job for starting, monitoring, and restarting all the connection aliases.
	 * In all cases, the old job is cancelled first:
	 * 
	 * If in MONITOR mode: every MONITOR_PERIOD seconds, start and monitor all aliases;
	 * on any failure, switch to RETRY mode.
	 * 
	 * If in RETRY mode: every RETRY_PERIOD seconds, retry all connection aliases,
	 * and if no failure, switch to MONITOR mode.
	 * 
	 * If in CANCEL mode: cancel the old job without issuing a replacement, so
	 * that this particular node's monitor does not attempt further reconnections.
	 * (note: only the reconnect monitor is stopped, not the actual connections.)
	 * 
	 * @param mode MONITOR_MODE, RETRY_MODE, or CANCEL_MODE
	 */
	private void monitorConnectionAliases(int mode)
	{
		// _monitorLock is separate from the alias lock, so rescheduling never waits on the alias
		// cache.
		synchronized(_monitorLock) 
		{
			// In all cases, cancel the existing job:
			if (_monitorHandle != null)
			{
				// cancel(false) lets a cycle that is already running finish rather than
				// interrupting it. A running ConnectionAliasMonitor calls this method itself to
				// switch modes, so the job it cancels can be its own; interrupting it would cut
				// that cycle short.
				_monitorHandle.cancel(false);
				_monitorHandle = null;
			}
			
			// Schedules a repeating job, which switches modes itself when needed
			if (mode == MONITOR_MODE)
			{
				// After MONITOR_PERIOD seconds, delay for MONITOR_PERIOD seconds 
				// between attempts:
				_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), 
				    MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);
			}
			else if (mode == RETRY_MODE)
			{
				// After RETRY_PERIOD seconds, delay for RETRY_PERIOD seconds between attempts:
				_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), 
						RETRY_PERIOD, RETRY_PERIOD, TimeUnit.SECONDS);
			}
		}
	}	
	
	//
	// REQUIRED FOR QUIESCE PORT SUPPORT
	// TODO: Functionality not currently provided
	//
	public QuiesceAssetHandlerReport quiesceConnectionAliases()
	{
		return null;
	}
	
	//
	// REQUIRED FOR QUIESCE PORT SUPPORT
	// TODO: Functionality not currently provided
	//
	public QuiesceAssetHandlerReport resumeConnectionAliases()
	{
		return null;
	}

	////------------------------Inner Runnable class----------------------------//
	
	/**
	 * A Runnable class which is scheduled to start and restart connection
	 * aliases at fixed scheduled intervals.
	 * In monitor mode, any failure switches the schedule to retry mode;
	 * in retry mode, full success switches the schedule back to monitor mode.
	 */
	class ConnectionAliasMonitor implements Runnable
	{
		/**
		 * The mode is fixed for each job. Switching mode replaces the scheduled job instead of
		 * changing this field.
		 */
		private int _mode;
		
		ConnectionAliasMonitor(int mode)
		{
			_mode = mode;
		}
		
		@Override
		public void run() 
		{
			// If we're not running in steady state (i.e., shutting down, etc) then don't schedule anything
			// or retry anything, just exit:
			if (!Server.isRunning())
				return;
				
			if (_mode == MONITOR_MODE)
			{
				if (!startAndMonitorConnectionAliases()) 
				{
					// If still not connected, switch over into retry mode
					monitorConnectionAliases(RETRY_MODE);
				}
			}
			else if (startConnectionAliases())
			{
				// If no failures, switch over into monitor mode
				monitorConnectionAliases(MONITOR_MODE);
			}
		}	
	}

	//--------------------------Package functions------------------------------//
	public void processPackage(String pkgName) 
	{
		if (pkgName == null || pkgName.length() == 0)
			return;
		
	    // A name with no loaded package yields null, which the overload below ignores.
	    processPackage(PackageManager.getPackage(pkgName));
	}
	
	/**
	 * A Package load operation will call this method for each package to load,
	 * loads any connection aliases configured in those package files.
	 */
	public void processPackage(com.wm.app.b2b.server.Package pkg) 
	{
		if (pkg == null)
		{
			return;
		}

		// First check if the package has a configuration file. Exit if it does not
		File config = PkgConfigurationIO.getAliasConfigFile(pkg.getName(), false);
		// Packages without an alias configuration file are skipped before the package state is
		// checked.
		if (config == null || !config.exists())
		{
			return;
		}
		
		// If the package is disabled, exit:
		if (!pkg.getState().isEnabled())
		{
			return;
		}

		// Now get the connection aliases from the package for loading in the
		// common messaging subsystem.
		ConnectionAlias[] pkgAliases = PkgConfigurationIO.getAliasesFromPackage(pkg.getName());
		
		if (pkgAliases != null)
		{
			for (ConnectionAlias alias : pkgAliases)
			{
				// A failure for one alias, such as a duplicate name, is logged and the rest of the
				// package's aliases are still loaded.
				try
				{
					// Add the alias to the in-memory cache.
					synchronized(_connectionAliasLock)
					{
						addToCache(alias);
					}
					
					// If we're in quiesce mode, then stop any connections from being started:
					if (QuiesceModeManager.getInstance().isQuiesceMode())
					{
						alias.stopConnection();
					}
				} 
				catch (Exception ex)
				{
					JournalLogger.logError(CommonMessagingBundle.ERROR_LOADING_CONFIG, 173,
							new String [] {ex.toString()});
				}
			}
			
			// Start up and try to start the connections once only
			// (done after all aliases have been loaded)
			startup();
		}
		
		/*
		 * Wait until none of the package's aliases are still starting,
		 * giving up after ten checks.
		 */

		if (pkgAliases != null)
		{
			int waitAttempts = 0;
			// The status is polled once a second. The method returns on the tenth check that
			// still finds a STARTING alias, and returns normally once none are starting.
			while (areAnyAliasesStarting(pkgAliases))
			{
				waitAttempts++;
				// Log at debug on the first check.
				if (waitAttempts == 1)
				{
					JournalLogger.logDebugPlus(2, CommonMessagingBundle.LOG_MSG, 173, "Waiting for the package's connection aliases to start before loading triggers.");
				}
				// Else if we've reached the limit, stop waiting.
				else if (waitAttempts == 10)
				{
					JournalLogger.logDebugPlus(2, CommonMessagingBundle.LOG_MSG, 173, "Not all of the package's connection aliases have started yet, but the max wait time has been reached.");
					return;
				}
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Checks each alias and finds if any are still starting:
	 * @param  aliases
	 * @return true if any not done, false if all at least started
	 */
	private boolean areAnyAliasesStarting(ConnectionAlias[] aliases)
	{
		boolean starting = false;
		if (aliases != null)
		{
			for (ConnectionAlias alias : aliases)
			{
				// The scan stops at the first STARTING alias. A null array reports false.
				if (alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STARTING))
				{
					starting = true;
					break;
				}
			}
		}
		return starting;
	}
	
	/**
	 * Saves the data of this modified alias into the package it belongs to.
	 * 
	 * @param alias  the modified connection alias
	 * @throws CommonMessagingException  if the package configuration cannot be updated
	 */
	public void updateAliasInPackage(ConnectionAlias alias) throws CommonMessagingException
	{
		if (alias == null)
			return;
			
		// An alias with no package is kept only in memory. Otherwise the current package is passed
		// as the original, so the plain update branch is taken.
		if (alias.getPackage() == null)
			return;
			
	    updateAliasInPackage(alias, alias.getPackage());
	}
	
	/**
	 * Replaces the data of this new modified alias, based on a record which is already saved
	 * as a document representing the alias in a config file.
	 * 
	 * @param        alias  the new connection alias to save into the config file
	 * @param originalPkgName the package the alias was in before the change
	 * @throws CommonMessagingException 
	 */
	public void updateAliasInPackage(ConnectionAlias alias, String originalPkgName) throws CommonMessagingException
	{
		if (alias == null)
			return;
			
		if (alias.getPackage() == null)
			return;

	    // Skip if the package is not loaded
	    com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(alias.getPackage());
	    // When the alias's package is not loaded, nothing is written to any package.
	    if (pkg == null)
	    	return;
	    
	    // Now update the ConnectionAlias related data in the common messaging configuration database file
		
		// If the new alias is being moved to another existing package, load its data
		// and remove it from the old package.
		if (originalPkgName != null && !originalPkgName.equals(alias.getPackage()))
		{
			PkgConfigurationIO.removeFromPackage(alias.getName(), originalPkgName);
			
			PkgConfigurationIO.addToPackage(alias);
		}
		// If the package name hasn't changed, we still need to update (an alias that had no
		// package is added to its new one):
		else
		{
			PkgConfigurationIO.updateInPackage(alias);
		}

	}
	
	/**
	 * Remove the configuration record representing this connection alias.
	 * 
	 * @param  alias  the connection alias to remove
	 * @throws CommonMessagingException if the connection alias config doc cannot be removed
	 */
	public static void removeAliasFromPackage(ConnectionAlias alias) throws CommonMessagingException
	{
		if (alias == null)
			return;
			
		if (alias.getPackage() == null)
			return;

	    // Skip if the package is not loaded
	    com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(alias.getPackage());
	    // This is static, so it can be used without a RuntimeConfiguration instance. An alias
	    // whose package is not loaded is left untouched.
	    if (pkg == null)
	    	return;
		
		PkgConfigurationIO.removeFromPackage(alias);
	}
	
	//----------------------------Removing a package----------------------------//

	/**
	 * Stops and removes the cached connection aliases belonging to this package.
	 */
	public void removePackage(com.wm.app.b2b.server.Package pkg) 
	{
		if (pkg == null)
			return;
		
		removePackage(pkg.getName());
	}
	
	/**
	 * Stops and removes the cached connection aliases belonging to the named package.
	 */
	public void removePackage(String pkgName) 
	{
		if (pkgName == null || pkgName.length() == 0)
			return;
		
		// Synchronized with the monitor cycles and any create or delete calls:
		synchronized(_connectionAliasLock)
		{
			Collection<ConnectionAlias> entries = _connectionAliases.values();
			Iterator<ConnectionAlias> aliasI = entries.iterator();
			while (aliasI.hasNext())
			{
				ConnectionAlias alias = aliasI.next();
				if (pkgName.equals(alias.getPackage()))
				{
					// The connection is stopped before the alias leaves the cache. Removing through
					// the values iterator deletes the map entry itself and avoids
					// ConcurrentModificationException. The package's file is not changed here.
					alias.stopConnection();
					aliasI.remove();
				}
			}
		}
	}

}
