package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.util.JournalLogger;

/**
 * The connection of an alias whose host starts with mock-tcp://localhost: opens no network
 * connection and needs no broker, so the alias runs in-process only.
 */
public class MockMQTTProcuderClientHandle extends MQTTProducerClientHandle {

	public MockMQTTProcuderClientHandle(MQTTConnectionAlias alias) {
		super(alias);
	}

	@Override
	public void createConnection() {
		JournalLogger.logDebugPlus(4, 998, 173, "Connection alias " + _alias.getName() + " uses the mock provider at " + _alias.getHost());
	}

	@Override
	public void closeConnection() {
		JournalLogger.logDebugPlus(4, 998, 173, "Connection alias " + _alias.getName() + " closed its mock connection");
	}
}
