/*
 * Maps numeric message codes for the Common Messaging subsystem to English message patterns.
 * Integer constants name log-message codes, and the contents table keys each of their patterns as
 * the facility number, a dot and the code, so code 22 becomes "173.22". String constants name
 * error codes that serve as keys on their own, such as "9003". getContents hands out the table,
 * while getFacility and getProdComponent return the fixed values 173 and "S". No table row reads
 * an integer constant, only its literal number, so the constants and the rows must be kept in step
 * by hand.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for Common Messaging subsystem.
 */
public class CommonMessagingBundle extends B2BListResourceBundle {
	/**
	 * Facility number that prefixes every integer-coded key in contents and is also returned by
	 * getFacility; changing it moves all of those keys, so "173.0" would become a different
	 * string.
	 */
	private static final int FAC = 173;


	// Messages
	public static final int STARTED					= 0;
	/**
	 * Codes 0 to 7 cover startup, shutdown and configuration loading; each must match the literal
	 * suffix of its table row, here "173.1", because the table does not refer to these constants.
	 */
	public static final int SHUTDOWN					= 1;
	public static final int ERROR_LOADING_CONFIG			= 2;
	public static final int CONFIG_FILE_NOT_FOUND		= 3;	
	public static final int UNABLE_TO_LOAD_CONFIG	= 4;	
	public static final int UNABLE_TO_LOAD_CONFIG_FNF= 5;
	public static final int NO_DATA_IN_CONFIG		= 6;
	public static final int UNABLE_TO_LOAD_ALIAS_CONFIG= 7;

	/**
	 * Codes jump from 7 to 20 here, and again to 30, 40 and 50 below; a new code must take a
	 * number no other constant in its range uses, or two rows would carry the same key.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS			= 20;
	public static final int CONNECTION_ALIAS_STOPPED				= 21;
	public static final int CONNECTION_ALIAS_STARTED				= 22;
	public static final int CONNECTION_ALIAS_EXCEPTION				= 23;	
	public static final int CONNECTION_ALIAS_CLOSE_FAILURE			= 24;	
	public static final int REGISTERING_NEW_ALIAS					= 25;
	/**
	 * Code 30 takes the connection alias as {0}; code 31 also takes the failure text as {1}.
	 */
	public static final int WILL_NOT_SET_MISSING_TOPIC				= 30;
	public static final int PUBLISH_LASTWILLTESTAMENT_FAILED		= 31;

	/**
	 * Code 40 takes the alias and the reason; 41 and 42 take only the reason, since they apply to
	 * the CSQ as a whole.
	 */
	public static final int UNABLE_TO_DESTROY_CSQ					= 40;
	public static final int UNABLE_TO_START_CSQ_FACTORY				= 41;
	public static final int ERROR_SHUTTING_DOWN_CSQ_FAC				= 42;

	/**
	 * Codes 50 and 51 take three arguments in this order: the party that failed, the password
	 * handle and the exception; 52 takes only the handle.
	 */
	public static final int UM_BA_PWD_SAVE_EXCEP					= 50;
	public static final int UM_BA_PWD_RET_EXCEP						= 51;
	public static final int UM_BA_NO_PWD_RET						= 52;

	// Runtime
	public static final int COULD_NOT_START_EXECUTION_TASK  = 200;
	/**
	 * Runtime codes 200 to 229 share the same prefix, so PREPROCESSING_FAILURE is keyed "173.201".
	 * Trigger rows put the trigger name in {0}; processing and post-processing failures also take
	 * the message as {1} and the reason as {2}.
	 */
	public static final int PREPROCESSING_FAILURE  			= 201;
	public static final int PROCESSING_FAILURE  			= 202;
	public static final int POSTPROCESSING_FAILURE  		= 203;
	public static final int STARTING_ALL_TRIGGERS  			= 204;
	public static final int UNABLE_TO_START_TRIGGER  		= 205;
	public static final int STOPPING_ALL_TRIGGERS  			= 206;
	public static final int FORCING_TRIGGER_TO_STOP  		= 207;
	public static final int TRIGGER_STOPPING_BC_ERROR  		= 208;
	public static final int TRIGGER_STARTED  				= 209;	
	public static final int TRIGGER_STOPPED  				= 210;	
	public static final int TRIGGER_SUSPENDED				= 211;	
	public static final int TRIGGER_RESUMED					= 212;
	public static final int TRIGGER_NO_SERVICE_FOUND		= 213;
	public static final int DECODING_FAILURE  				= 214;	
	/**
	 * Code 215 takes three arguments in order: the alias, the reconnect interval in seconds and
	 * the error text.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 215;	
	public static final int SCHEDULE_FAILED_TRIGGER_MONITOR		= 216;
	/**
	 * Code 217 names no alias; it takes the retry count, the retry interval in seconds, the done
	 * state and the cancel state as {0} to {3}.
	 */
	public static final int SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS = 217;
	public static final int CANCEL_FAILED_TRIGGER_MONITOR		= 218;
	/**
	 * Code 219 takes the alias, the current retry attempt and the total number of attempts, which
	 * yields text such as "Retry attempt = 2 of 5".
	 */
	public static final int EXECUTE_FAILED_TRIGGER_MONITOR		= 219;
	public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS = 220;
	public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED   = 221;
	public static final int FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART	= 222;
	public static final int FAILED_TRIGGER_MONITOR_SUCCEEDED				= 223;
	public static final int FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED	= 224;
	public static final int LISTENER_STOPPING						= 225;
	public static final int UNREGISTER_TRIGGER_FAILED					= 226;
	public static final int UNABLE_TO_REGISTER_TRIGGER				= 227;
	public static final int UNSUBSCRIBED							= 228;
	public static final int UNABLE_TO_UNSUBSCRIBE					= 229;

	// Hot Deployment
	public static final int SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START				= 250;
	/**
	 * Hot-deployment codes 250 to 254 take the trigger name as {0}.
	 */
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END					= 251;
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL				= 252;
	public static final int REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT						= 253;
	public static final int UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT					= 254;
	/**
	 * Code 255 reverses the usual order: the exception is {0} and the trigger name is {1}.
	 */
	public static final int EXCEPTION_DURING_HOT_DEPLOYMENT							= 255;
	

	// Logging message
	public static final int LOG_MSG					= 998;

	/**
	 * The row for 998 is just "{0}", so the caller's first argument becomes the whole message; 999
	 * puts a fixed prefix in front of its argument.
	 */
	public static final int LOG_UNEXPECTED_ERROR					= 999;


	/**
	 * Returns the constant component code "S", which is the same for every instance.
	 */
	public String getProdComponent() {
		return "S";
	}

	/**
	 * Returns FAC, 173, the same number that prefixes the integer-coded keys, so the reported
	 * facility and the keys cannot drift apart.
	 */
	public int getFacility() {
		return FAC;
	}

	/**
	 * These codes are Strings built with String.valueOf, so they serve directly as table keys. For
	 * example, NO_ALIAS_FOUND is "9003", with no facility prefix and no dot, which keeps these
	 * keys apart from the "173.N" keys.
	 */
	public static final String MISSING_REQUIRED_PARAMETER			= String.valueOf(9001);
	public static final String INVALID_PARAMETER					= String.valueOf(9002);
	public static final String NO_ALIAS_FOUND						= String.valueOf(9003);
	public static final String CONNECTION_ALIAS_ALREADY_EXISTS		= String.valueOf(9004);

	// UM specific input exceptions
	public static final String UM_BA_NO_USER_PWD_FND				= String.valueOf(9010);
	/**
	 * SSL validation codes 9011 to 9014; among these only 9014 takes arguments, with the key alias
	 * as {0} and the keystore alias as {1}.
	 */
	public static final String UM_SSL_NO_KS_OR_TS_FND				= String.valueOf(9011);
	public static final String UM_SSL_NO_KEY_ALIAS_FND				= String.valueOf(9012);
	public static final String UM_SSL_NO_KS_FOR_KEY					= String.valueOf(9013);
	public static final String UM_SSL_INVALID_KEY_ALIAS				= String.valueOf(9014);
	
	/**
	 * Code 9020 takes the alias and the reason, 9021 takes only the alias, and 9022 takes the
	 * alias and the missing input.
	 */
	public static final String UNABLE_TO_PUBLISH					= String.valueOf(9020);
	public static final String UNABLE_TO_PUBLISH_ALIAS_NOT_RUNNING	= String.valueOf(9021);
	public static final String UNABLE_TO_PUBLISH_MISSING_INPUT		= String.valueOf(9022);

	/**
	 * These three CSQ codes take no arguments; their text is fixed.
	 */
	public static final String CANNOT_POP_CSQ_WHILE_ACTIVE			= String.valueOf(9025);
	public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE			= String.valueOf(9026);
	public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE		= String.valueOf(9027);

	/**
	 * Both codes take the trigger name as {0}.
	 */
	public static final String TRIGGER_ALREADY_RUNNING				= String.valueOf(9030);
	public static final String CANNOT_ACK_BC_LISTENER_NULL			= String.valueOf(9031);

	/**
	 * Each of these codes takes one argument: the missing parameter name for 9200 and the service
	 * name for 9201.
	 */
	public static final String INVALID_TRIGGER_MISSING_PARAMETER	= String.valueOf(9200);
	public static final String INVALID_TRIGGER_MISSING_SERVICE		= String.valueOf(9201);

	/**
	 * Code 9998 takes the trigger name and the error; 9999 takes only the error.
	 */
	public static final String TRIGGER_UNEXPECTED_ERROR				= String.valueOf(9998);
	public static final String UNEXPECTED_ERROR						= String.valueOf(9999);

	/**
	 * Returns the static contents array itself, not a copy, so every instance and every caller
	 * sees the same rows.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row pairs a key with a message pattern whose numbered placeholders mark argument
	 * positions. Integer-coded rows build the key as FAC + ".N": the int 173 is concatenated with
	 * the string, giving "173.209" for TRIGGER_STARTED. String-coded rows use the constant
	 * directly, so TRIGGER_ALREADY_RUNNING gives "9030". Static fields are initialized in textual
	 * order, so the String constants above are already set when this array is built; declaring the
	 * array before them would put null keys in those rows.
	 */
	static final Object[][] contents = {
		{CommonMessagingBundle.FAC+".0", "Common Messaging subsystem started"},
		{CommonMessagingBundle.FAC+".1", "Common Messaging subsystem shutdown completed"},
		{CommonMessagingBundle.FAC+".2", "An error occurred while loading Common Messaging configuration file: {0}"},
		{CommonMessagingBundle.FAC+".3", "Common Messaging configuration file not found: {0}"},
		{CommonMessagingBundle.FAC+".4", "Unable to load Common Messaging configuration file \"{0}\": {1}"},
		{CommonMessagingBundle.FAC+".5", "Unable to load Common Messaging configuration file \"{0}\": File not found."},
		{CommonMessagingBundle.FAC+".6", "Configuration file \"commonmessaging.cnf\" contains no configuration data."},
		{CommonMessagingBundle.FAC+".7", "Unable to load configuration for connection alias {0}: {1}"},

		{CommonMessagingBundle.FAC+".20", "Unable to start connection alias {0}: {1}"},
		{CommonMessagingBundle.FAC+".21", "Connection alias {0} stopped"},
		{CommonMessagingBundle.FAC+".22", "Connection alias {0} started"},
		{CommonMessagingBundle.FAC+".23", "The MQTT provider has reported a connection failure to connection alias {0}: {1}"},
		{CommonMessagingBundle.FAC+".24", "Connection alias {0} failed to close its client connection: {1}"},
		{CommonMessagingBundle.FAC+".25", "Registering connection alias {0}"},
		{CommonMessagingBundle.FAC+".30", "Connection alias {0} is not setting LWT because no LWT topic is not configured."},
		{CommonMessagingBundle.FAC+".31", "Connection alias {0} failed to publish Last Will Testament message: {1}"},

		{CommonMessagingBundle.FAC+".40", "Unable to destroy CSQ for connection alias {0}: {1}"},
		{CommonMessagingBundle.FAC+".41", "Unable to start CSQ. The CSQ feature will not be functional for any connection aliases: {0}"},
		{CommonMessagingBundle.FAC+".42", "Error shutting down CSQ: {0}"},

		{CommonMessagingBundle.FAC+".50", "{0} failed to save password for handle {1}. Exception: {2}"},
		{CommonMessagingBundle.FAC+".51", "{0} failed to retrieve password for handle {1}. Exception: {2} "},
		{CommonMessagingBundle.FAC+".52", "No password was retrieved for handle {0}."},

		{CommonMessagingBundle.FAC+".200", "Trigger {0} was unable to process message: Unable to start internal Execution Task: {1}"},
		{CommonMessagingBundle.FAC+".201", "Trigger {0} preprocessing failed: {1}"},
		{CommonMessagingBundle.FAC+".202", "Trigger {0} processing failed for message {1}: {2}"},
		{CommonMessagingBundle.FAC+".203", "Trigger {0} post-processing failed for message {1}: {2}"},
		{CommonMessagingBundle.FAC+".204", "Starting all triggers associated with connection alias {0}."},
		{CommonMessagingBundle.FAC+".205", "Unable to start trigger {0}: {1}"},
		{CommonMessagingBundle.FAC+".206", "Stopping all triggers associated with connection alias {0}."},
		{CommonMessagingBundle.FAC+".207", "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown."},
		{CommonMessagingBundle.FAC+".208", "Trigger {0} is shutting down because of exception: {1}"},

		{CommonMessagingBundle.FAC+".209", "Trigger {0} started."},
		{CommonMessagingBundle.FAC+".210", "Trigger {0} stopped."},
		{CommonMessagingBundle.FAC+".211", "Trigger {0} suspended."},
		{CommonMessagingBundle.FAC+".212", "Trigger {0} resumed."},
		{CommonMessagingBundle.FAC+".213", "Trigger {0} rejecting message {1}. No service found."},
		{CommonMessagingBundle.FAC+".214", "Trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider."},
		{CommonMessagingBundle.FAC+".215", "Unable to start connection alias {0}. The connection alias will attempt to reconnect every {1} seconds: {2}"},
		{CommonMessagingBundle.FAC+".216", "Connection alias {0} attempting to restart failed triggers."},
		{CommonMessagingBundle.FAC+".217", "Scheduling FailedTriggerMonitor: retry count = {0}, retry interval = {1} seconds, doneState = {2}, cancelState = {3}]"},
		{CommonMessagingBundle.FAC+".218", "Connection alias {0} cancelling FailedTriggerMonitor"},
		{CommonMessagingBundle.FAC+".219", "Connection alias {0} executing FailedTriggerMonitor [Retry attempt = {1} of {2}"},
		{CommonMessagingBundle.FAC+".220", "Connection alias {0} stopping FailedTriggerMonitor because the connection alias is disabled."},
		{CommonMessagingBundle.FAC+".221", "Connection alias {0} stopping FailedTriggerMonitor because all failed triggers have been started."},
		{CommonMessagingBundle.FAC+".222", "Connection alias {0} attempting to restart failed triggers."},
		{CommonMessagingBundle.FAC+".223", "Connection alias {0} successfully started all failed triggers"},
		{CommonMessagingBundle.FAC+".224", "Connection alias {0} was unable to start all failed triggers"},
		{CommonMessagingBundle.FAC+".225", "Listener for trigger {0} is stopping. Status = {1}"},
		{CommonMessagingBundle.FAC+".226", "Unable to unregister trigger {0}: {1}"},
		{CommonMessagingBundle.FAC+".227", "Unable to register trigger {0}: {1}"},
		{CommonMessagingBundle.FAC+".228", "Trigger {0} unsubscribed from topic {1}"},
		{CommonMessagingBundle.FAC+".229", "Trigger {0} failed to unsubscribe from topic {1}: {2}"},

		{CommonMessagingBundle.FAC+".250", "Suspending trigger {0} as the dependent package is under Hot Deployment"},
		{CommonMessagingBundle.FAC+".251", "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
		{CommonMessagingBundle.FAC+".252", "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
		{CommonMessagingBundle.FAC+".253", "Registering trigger {0} for updates on Hot Deployment of dependent package"},
		{CommonMessagingBundle.FAC+".254", "Unregistering trigger {0} for updates on Hot Deployment of dependent package"},
		{CommonMessagingBundle.FAC+".255", "Exception {0} occured while handling Hot Deployment notification for trigger {1}"},
		
		{CommonMessagingBundle.FAC+".998", "{0}"},
		{CommonMessagingBundle.FAC+".999", "Common Messaging Unexpected Error: {0}"},
		
		{CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}."},
		{CommonMessagingBundle.INVALID_PARAMETER, "Illegal value for parameter: {0}. Value = {1}."},
		{CommonMessagingBundle.NO_ALIAS_FOUND, "No connection alias found with name {0}"},
		{CommonMessagingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, "Connection alias name {0} already exists."},

		{CommonMessagingBundle.UM_BA_NO_USER_PWD_FND, "Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type."},
		{CommonMessagingBundle.UM_SSL_NO_KS_OR_TS_FND, "When Client Authentication is set to Certificate Based , Truststore Alias and/or Keystore Alias must be provided."},
		{CommonMessagingBundle.UM_SSL_NO_KEY_ALIAS_FND, "Key Alias cannot be blank when Client Authentication is set to Certificate Based and a Keystore Alias is provided."},
		{CommonMessagingBundle.UM_SSL_NO_KS_FOR_KEY, "Keystore Alias must be specified if Key Alias is specified."},
		{CommonMessagingBundle.UM_SSL_INVALID_KEY_ALIAS, "Key Alias \"{0}\" not found in the specified Keystore Alias \"{1}\"."},

		{CommonMessagingBundle.UNABLE_TO_PUBLISH, "Unable to publish message using connection alias {0}: {1}"},
		{CommonMessagingBundle.UNABLE_TO_PUBLISH_ALIAS_NOT_RUNNING, "Unable to publish message using connection alias {0} because connection alias is not running."},
		{CommonMessagingBundle.UNABLE_TO_PUBLISH_MISSING_INPUT, "Unable to publish message using alias {0} because required input is missing: {1}"},

		{CommonMessagingBundle.CANNOT_POP_CSQ_WHILE_ACTIVE, "Can not pop message from CSQ while the connection is active."},
		{CommonMessagingBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE, "Can not peek at message of CSQ while the connection is active."},
		{CommonMessagingBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE, "Can not clear the CSQ while the connection is active."},
		{CommonMessagingBundle.TRIGGER_ALREADY_RUNNING,"Cannot start trigger {0} because an instance of the trigger's consumer is already running."},
		{CommonMessagingBundle.CANNOT_ACK_BC_LISTENER_NULL, "Trigger {0} cannot acknowledge message because listener is not running."},
		
		{CommonMessagingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "Trigger is missing required parameter: {0}"},
		{CommonMessagingBundle.INVALID_TRIGGER_MISSING_SERVICE, "The specified service does not exist: {0}"},
		{CommonMessagingBundle.TRIGGER_UNEXPECTED_ERROR, "Trigger {0} experienced an unexpected error: {1}"},
		{CommonMessagingBundle.UNEXPECTED_ERROR, "Common Messaging subsystem experienced an unexpected error: {0}"}
	};		
}
