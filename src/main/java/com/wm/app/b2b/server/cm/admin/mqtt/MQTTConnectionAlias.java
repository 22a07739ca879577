package com.wm.app.b2b.server.cm.admin.mqtt;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.app.b2b.server.cm.producer.mqtt.MQTTProducerClientHandle;
import com.wm.app.b2b.server.cm.producer.mqtt.MockMQTTProcuderClientHandle;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Observer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A registration of the connection information to an MQTT Server/Broker.
 */
public class MQTTConnectionAlias extends SecureConnectionAlias implements MqttCallback {

	////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////

	/** Mqtt client identifier prefix. This is a system parameter, so modifiable only by watt.properties. */
	private static final String _clientIdPrefix = Config.getProperty("watt.server.mqtt.clientIdPrefix");

	////////////////////////////////////////////////////////////////
	//	Data
	////////////////////////////////////////////////////////////////

	/** URL of the MQTT Server. */
	private String _host;

	/** MQTT clean session flag. */
	private boolean _cleanSessionEnabled;

	/** Connection timeout. */
	private int _timeout;

	/** Keep alive interval. */
	private int _keepAlive;

	/** Indicates whether the MQTT last will message is enabled. */
	private boolean _willEnabled;

	/** The QoS setting of the last will message. */
	private NSMQTTTrigger.QOSMode _willQos;

	/** Whether the last will message is retained. */
	private boolean _willRetain;

	/** If Last Will is enabled, the topic of the message that will be published upon disconnect. */
	private String _willTopic;

	/** If Last Will is enabled, the content of the message that will be published upon disconnect. */
	private String _willPayload;

	/** If Last Will is enabled, the content of the message that will be published upon connection. */
	private String _willOnConnectPayload;

	/** If Last Will is enabled, the content of the message that will be published upon disconnect. */
	private String _willOnDisconnectPayload;

	private static final String KEY_HOST = "host";
	private static final String KEY_CLEAN_SESSION_ENABLED = "cleanSessionEnabled";
	private static final String KEY_TIMEOUT = "timeout";
	private static final String KEY_KEEP_ALIVE = "keepAlive";
	private static final String KEY_WILL_ENABLE = "will_enabled";
	private static final String KEY_WILL_QOS = "will_qos";
	private static final String KEY_WILL_QOS_DISPLAY = "will_qos_display";
	private static final String KEY_WILL_RETAIN = "will_retain";
	private static final String KEY_WILL_TOPIC = "will_topic";
	private static final String KEY_WILL_PAYLOAD = "will_payload";
	private static final String KEY_WILL_ON_CONNECT_PAYLOAD = "will_onConnectPayload";
	private static final String KEY_WILL_ON_DISCONNECT_PAYLOAD = "will_onDisconnectPayload";
	private static final String KEY_CLIENTID_PREFIX = "clientIdPrefix";

	////////////////////////////////////////////////////////////////
	//	Ctor
	////////////////////////////////////////////////////////////////

	/**
	 * Creates the alias from the supplied IData.
	 */
	public MQTTConnectionAlias(IData data) throws CommonMessagingException {
		// The SecureConnectionAlias constructor has already dispatched to this class's
		// setFromData. This second call reads the same data again, repeating password storage and
		// validation.
		super(data);
		setFromData(data);
	}

	////////////////////////////////////////////////////////////////
	//	Public Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Get the connection type.
	 * @return  The connection type.
	 */
	@Override
	public ConnectionAlias.ConnectionType getType() {
		return ConnectionAlias.ConnectionType.MQTT3;
	}

	/**
	 * Gets the url of the MQTT Server
	 * @return the url of the MQTT Server
	 */
	public String getHost() {
		return _host;
	}

	/**
	 * Sets the host.
	 *
	 * @param host the new host
	 */
	public void setHost(String host) {
		_host = host;
	}

	/**
	 * Checks if is clean session enabled.
	 *
	 * @return true, if is clean session enabled
	 */
	public boolean isCleanSessionEnabled() {
		return _cleanSessionEnabled;
	}

	/**
	 * Gets the timeout.
	 *
	 * @return the timeout
	 */
	public int getTimeout() {
		return _timeout;
	}

	/**
	 * Sets the timeout.
	 *
	 * @param timeout the new timeout
	 */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	/**
	 * Gets the keep alive.
	 *
	 * @return the keep alive
	 */
	public int getKeepAlive() {
		return _keepAlive;
	}

	/**
	 * Sets the keep alive.
	 *
	 * @param keepAlive the new keep alive
	 */
	public void setKeepAlive(int keepAlive) {
		_keepAlive = keepAlive;
	}

	/**
	 * Checks if is will enabled.
	 *
	 * @return true, if is will enabled
	 */
	public boolean isWillEnabled() {
		return _willEnabled;
	}

	/**
	 * Gets the will qos.
	 *
	 * @return the will qos
	 */
	public NSMQTTTrigger.QOSMode getWillQos() {
		return _willQos;
	}

	/**
	 * Checks if is will retain.
	 *
	 * @return true, if is will retain
	 */
	public boolean isWillRetain() {
		return _willRetain;
	}

	/**
	 * Gets the will topic.
	 *
	 * @return the will topic
	 */
	public String getWillTopic() {
		return _willTopic;
	}

	/**
	 * Gets the will payload.
	 *
	 * @return the will payload
	 */
	public String getWillPayload() {
		return _willPayload;
	}

	/**
	 * Gets the will on connect payload.
	 *
	 * @return the will on connect payload
	 */
	public String getWillOnConnectPayload() {
		return _willOnConnectPayload;
	}

	/**
	 * Gets the will on disconnect payload.
	 *
	 * @return the will on disconnect payload
	 */
	public String getWillOnDisconnectPayload() {
		return _willOnDisconnectPayload;
	}

	/**
	 * Update the settings in this alias with the contents of the supplied IData.
	 * The supplied IData typically comes from the UI.
	 * @param data IData containing the attributes of this alias.
	 * @throws CommonMessagingException  If there are any issues with required parameters.
	 */
	@Override
	public void setFromData(IData data) throws CommonMessagingException {
		IDataCursor cr = data.getCursor();
		// This class's fields are assigned before super.setFromData, so they hold the new values
		// even when the superclass validation throws.
		_host = IDataUtil.getString(cr, KEY_HOST);
		_cleanSessionEnabled = super.getBooleanFromIData(cr, KEY_CLEAN_SESSION_ENABLED);
		// A missing timeout or keepAlive becomes 0.
		_timeout = IDataUtil.getInt(cr, KEY_TIMEOUT, 0);
		_keepAlive = IDataUtil.getInt(cr, KEY_KEEP_ALIVE, 0);
		_willEnabled = super.getBooleanFromIData(cr, KEY_WILL_ENABLE);
		_willQos = NSMQTTTrigger.QOSMode.create( IDataUtil.getString(cr, KEY_WILL_QOS));
		_willRetain = super.getBooleanFromIData(cr, KEY_WILL_RETAIN);
		_willTopic = IDataUtil.getString(cr, KEY_WILL_TOPIC);
		_willPayload = IDataUtil.getString(cr, KEY_WILL_PAYLOAD);
		_willOnConnectPayload = IDataUtil.getString(cr, KEY_WILL_ON_CONNECT_PAYLOAD);
		_willOnDisconnectPayload = IDataUtil.getString(cr, KEY_WILL_ON_DISCONNECT_PAYLOAD);
		//the super call is made last, after this class's settings have been read
		super.setFromData(data);
	}

	/**
	 * Returns an IData containing the attributes of this alias. Depending upon the include-runtime-data parameter, 
	 * parameters that control the behavior of a running alias are included in the IData. If include-runtime-data is 
	 * set to true, these parameters are included. If include-runtime-data is set to false, these parameters are not 
	 * included. This parameter is typically set to true if the IData is used to create a new function instance and 
	 * set to false if the IData is exposed for updating by the UI. 
	 * @param includeRuntimeData Whether the getAsData method should include runtime data in the returned IData.
	 * @return  IData containing the attributes of this alias.
	 */
	@Override
	public IData getAsData(boolean includeRuntimeData) {
		IData data = super.getAsData(includeRuntimeData);
		if (data == null) return null;
		IDataCursor cr = data.getCursor();

		IDataUtil.put(cr, KEY_HOST, _host);
		IDataUtil.put(cr, KEY_CLEAN_SESSION_ENABLED, _cleanSessionEnabled);
		IDataUtil.put(cr, KEY_TIMEOUT, _timeout);
		IDataUtil.put(cr, KEY_KEEP_ALIVE, _keepAlive);
		IDataUtil.put(cr, KEY_WILL_ENABLE, _willEnabled);
		// name() goes under the key that setFromData reads back. toString() goes under a separate
		// display key.
		IDataUtil.put(cr, KEY_WILL_QOS, _willQos.name());
		IDataUtil.put(cr, KEY_WILL_QOS_DISPLAY, _willQos.toString());
		IDataUtil.put(cr, KEY_WILL_RETAIN, _willRetain);
		IDataUtil.put(cr, KEY_WILL_TOPIC, _willTopic);
		IDataUtil.put(cr, KEY_WILL_PAYLOAD, _willPayload);
		IDataUtil.put(cr, KEY_WILL_ON_CONNECT_PAYLOAD, _willOnConnectPayload);
		IDataUtil.put(cr, KEY_WILL_ON_DISCONNECT_PAYLOAD, _willOnDisconnectPayload);
		// The prefix is a system property, so it is left out of the IData meant for UI updates.
		if(includeRuntimeData){
			IDataUtil.put(cr, KEY_CLIENTID_PREFIX, _clientIdPrefix);
		}
		cr.destroy();
		return data;
	}

	/**
	 * Returns the Client ID. This is the client id prefix + client id
	 * @return Client ID
	 */
	@Override
	public String getClientId() {
		String clientId = super.getClientId();
		// A null or empty prefix leaves the id unchanged. Example: prefix "is_" and base id "abc"
		// give "is_abc".
		if(_clientIdPrefix != null && _clientIdPrefix.length() > 0){
			clientId = _clientIdPrefix + clientId;
		}
		return clientId;
	}


	/**
	 * Retrieve password (String) for this alias.
	 * Made final so that subclasses cannot override it.
	 * @return Password as String
	 */
	@Override
	protected final String retrievePassword() {
		// Overriding in this package lets MQTTClientHandle, which is in the same package, call
		// this protected method through the alias.
		return super.retrievePassword(); 
	}

	@Override
	public void addObserver(Observer o) {
		super.addObserver(o);
	}

	@Override
	public void deleteObserver(Observer o) {
		super.deleteObserver(o);
	}

	/**
	 * This implementation of connect creates a handle for the connection and creates the connection.
	 * @throws CommonMessagingException if connection cannot be established to MQTT broker
	 */
	@Override
	protected void connect() throws CommonMessagingException {
		if(_clientHandle == null) {
			if(getHost() != null && getHost().startsWith("mock-tcp://localhost")) {
				_clientHandle = new MockMQTTProcuderClientHandle(this);
			} 
		}
		getClientHandle().createConnection();
	}

	/**
	 * This implementation of disconnect set the MQTT connection handle to null.
	 */
	@Override
	protected void disconnect() {
		// The handle is closed and dropped after super.disconnect, so the next connect builds a
		// fresh one. Any failure, including a missing handle, is logged and not rethrown.
		super.disconnect();
		try{
			_clientHandle.closeConnection();
			_clientHandle = null;
		} catch(Throwable t){
			JournalLogger.logError(CommonMessagingBundle.CONNECTION_ALIAS_CLOSE_FAILURE, 173, new String[]{getName(), t.toString()});
		}
	}

	private MQTTProducerClientHandle _clientHandle;

	public MQTTProducerClientHandle getClientHandle(){
		// The handle is created lazily and then reused until disconnect clears it.
		if(_clientHandle == null) _clientHandle = new MQTTProducerClientHandle(this);
		return _clientHandle;
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Reached through the client handle's callback. Reports the failure and stops this alias.
		reportFailureAndStop(cause);
	}

	/**
	 * Incoming messages and delivery notices are ignored by the alias.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
