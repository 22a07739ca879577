package com.wm.app.b2b.server.cm.admin.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The Class MQTTClientHandle.
 */
public abstract class MQTTClientHandle {

	////////////////////////////////////////////////////////////////
	//	Data
	////////////////////////////////////////////////////////////////

	/** The client. */
	protected MqttClient _client;

	/** The alias. */
	protected MQTTConnectionAlias _alias;

	/** The callback. */
	private MqttCallback _callback;

	////////////////////////////////////////////////////////////////
	//	Ctor and Init
	////////////////////////////////////////////////////////////////

	public MQTTClientHandle(MQTTConnectionAlias alias){
		_alias = alias;
		// MQTTConnectionAlias implements MqttCallback, so here the alias itself receives
		// connectionLost and the other events.
		_callback = alias;
	}

	public MQTTClientHandle(MQTTConnectionAlias alias, MqttCallback callback){
		JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Creating MQTTClientHandle for alias " + alias.getName() + ", callback = " + callback);
		_alias = alias;
		_callback = callback;
	}

	////////////////////////////////////////////////////////////////
	//	Public Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Gets the client.
	 *
	 * @return the client
	 */
	public MqttClient getClient() {
		return _client;
	}

	/**
	 * Sets the client.
	 *
	 * @param client the new client
	 */
	public void setClient(MqttClient client) {
		_client = client;
	}

	/**
	 * Creates the connection.
	 *
	 * @throws CommonMessagingException the common messaging exception
	 */
	public void createConnection() throws  CommonMessagingException {

		// Options are rebuilt on every call, so the password is read fresh from the store each
		// time.
		MqttConnectOptions conOpt = createConOpt();

		//Create an Mqtt client
		try {
			// A client set through setClient or left from an earlier call is reused. Only a
			// missing one is created. MemoryPersistence keeps in-flight QoS state in memory only,
			// so that state does not survive a restart.
			if (_client == null) {
				_client = new MqttClient(_alias.getHost(), getClientId(), new MemoryPersistence());
			}
		} catch (MqttException e) {
			Server.logError(e);
			throw new CommonMessagingException(e);
		}

		try {
			//set client callback and use automatic acknowledgements
			_client.setCallback(_callback);
			_client.setManualAcks( false );
			_client.connect(conOpt);
		} catch(MqttException mqte) {
			Server.logError(mqte);
			throw new CommonMessagingException(mqte);
		}
	}

	/**
	 * Gets the client id.
	 *
	 * @return the client id
	 */
	abstract protected String getClientId();

	/**
	 * Creates the con opt.
	 *
	 * @return the mqtt connect options
	 */
	protected MqttConnectOptions createConOpt() {
		//Create MQTT connect options and set it
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(_alias.isCleanSessionEnabled());
		// Paho reads both values in seconds, and 0 disables the timeout or the keep-alive. The
		// alias defaults both to 0 when unset.
		conOpt.setConnectionTimeout(_alias.getTimeout());
		conOpt.setKeepAliveInterval(_alias.getKeepAlive());

		if(_alias.getUser() != null && _alias.getUser().length() > 0 ){
			conOpt.setUserName(_alias.getUser());
			// A password is sent only together with a non-empty user.
			if(_alias.retrievePassword() != null){
				conOpt.setPassword(_alias.retrievePassword().toCharArray());
			}
		}
		return conOpt;
	}
	
	/**
	 * Gets the alias.
	 *
	 * @return the alias
	 */
	public MQTTConnectionAlias getAlias(){
		return _alias;
	}

	public void closeConnection() {
		// Separate try blocks let close run even when disconnect fails. Nulling the client makes
		// the next createConnection build a new one.
		if(_client != null){
			try {
				_client.disconnect();
			} catch (Throwable t) {
				JournalLogger.logError(CommonMessagingBundle.LOG_MSG, 173, "MQTTListener#destroy cannot disconnect MQTT client: " + t);
			}
			try {
				_client.close();
			} catch(Throwable t){				
				JournalLogger.logError(CommonMessagingBundle.LOG_MSG, 173, "MQTTListener#destroy cannot close MQTT client: " + t);
			}
			_client = null;
		}
	}

}
