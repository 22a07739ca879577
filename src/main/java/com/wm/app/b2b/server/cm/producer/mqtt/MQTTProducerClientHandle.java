package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTClientHandle;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The connection of an MQTT connection alias itself; the alias receives the client's callbacks.
 * With last will enabled, the broker is given the will payload to publish if the connection
 * breaks, the on-connect payload is published to the will topic once connected, and the
 * on-disconnect payload just before a regular disconnect.
 */
public class MQTTProducerClientHandle extends MQTTClientHandle {

	public MQTTProducerClientHandle(MQTTConnectionAlias alias) {
		super(alias);
	}

	@Override
	protected String getClientId() {
		return _alias.getClientId();
	}

	@Override
	protected MqttConnectOptions createConOpt() {
		MqttConnectOptions conOpt = super.createConOpt();
		if (_alias.isWillEnabled()) {
			if (isEmpty(_alias.getWillTopic())) {
				JournalLogger.logWarning(CommonMessagingBundle.WILL_NOT_SET_MISSING_TOPIC, 173, new String[] { _alias.getName() });
			} else {
				String payload = _alias.getWillPayload();
				conOpt.setWill(_alias.getWillTopic(), bytes(payload), willQos(), _alias.isWillRetain());
			}
		}
		return conOpt;
	}

	@Override
	public void createConnection() throws CommonMessagingException {
		super.createConnection();
		publishToWillTopic(_alias.getWillOnConnectPayload());
	}

	@Override
	public void closeConnection() {
		if (_client != null && _client.isConnected()) {
			publishToWillTopic(_alias.getWillOnDisconnectPayload());
		} else if (_client != null) {
			// Lost connection: nothing to disconnect, only release the client.
			try {
				_client.close();
			} catch (Throwable t) {
				JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Closing the MQTT client of alias " + _alias.getName() + ": " + t);
			}
			_client = null;
		}
		super.closeConnection();
	}

	/** Publishes a non-empty payload to the will topic when last will is enabled. */
	protected void publishToWillTopic(String payload) {
		if (!_alias.isWillEnabled() || isEmpty(_alias.getWillTopic()) || isEmpty(payload)) {
			return;
		}
		MqttMessage message = new MqttMessage(bytes(payload));
		message.setQos(willQos());
		message.setRetained(_alias.isWillRetain());
		try {
			publish(_alias.getWillTopic(), message);
		} catch (Exception ex) {
			JournalLogger.logError(CommonMessagingBundle.PUBLISH_LASTWILLTESTAMENT_FAILED, 173, new String[] { _alias.getName(), ex.toString() });
		}
	}

	protected void publish(String topic, MqttMessage message) throws Exception {
		if (_client != null) {
			_client.publish(topic, message);
		}
	}

	private int willQos() {
		return _alias.getWillQos().toInt();
	}

	private static byte[] bytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
