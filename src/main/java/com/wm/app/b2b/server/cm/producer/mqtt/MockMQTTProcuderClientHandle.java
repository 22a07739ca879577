package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.mqtt.MockMQTTProvider;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The connection of an alias whose host starts with mock-tcp://localhost: opens no network
 * connection and needs no broker, so the alias runs in-process only: what it publishes reaches the
 * mock subscribers of the same host.
 */
public class MockMQTTProcuderClientHandle extends MQTTProducerClientHandle {

	public MockMQTTProcuderClientHandle(MQTTConnectionAlias alias) {
		super(alias);
	}

	@Override
	public void createConnection() {
		JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Connection alias " + _alias.getName() + " uses the mock provider at " + _alias.getHost());
		publishToWillTopic(_alias.getWillOnConnectPayload());
	}

	@Override
	public void closeConnection() {
		publishToWillTopic(_alias.getWillOnDisconnectPayload());
		JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Connection alias " + _alias.getName() + " closed its mock connection");
	}

	@Override
	protected void publish(String topic, MqttMessage message) {
		MockMQTTProvider.publish(_alias.getHost(), topic, message);
	}
}
