package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * In-process stand-in for a broker, used by listeners whose alias host starts with
 * "mock-tcp://localhost". While it runs it is subscribed to its trigger's topic on its alias's
 * host; what is published with publish(host, topic, message) on the same host (e.g. by the mock
 * producer of a mock alias) is delivered, in publishing order, to the listener's messageArrived
 * with the QoS lowered to the trigger's QoS, as a broker would.
 */
public class MockMQTTProvider implements Runnable {
    private static final Map<String, List<MockMQTTProvider>> _subscribers = new ConcurrentHashMap<>();
    private static final AtomicInteger _nextId = new AtomicInteger();

    private final MQTTListener _listener;
    private final String _host;
    private final String _topicFilter;
    private final LinkedBlockingQueue<Object[]> _inbox = new LinkedBlockingQueue<>();
    private volatile boolean _stopped = false;

    MockMQTTProvider(MQTTListener listener) {
        _listener = listener;
        _host = ((MQTTConnectionAlias) listener.getConnectionAlias()).getHost();
        _topicFilter = listener.getTrigger().getTopic();
        MqttTopic.validate(_topicFilter, true);
        _subscribers.computeIfAbsent(_host, h -> new CopyOnWriteArrayList<>()).add(this);
    }

    /**
     * Delivers a copy of the message to every running mock subscriber of the host whose topic
     * filter matches the topic. Returns the number of subscribers reached.
     */
    public static int publish(String host, String topic, MqttMessage message) {
        MqttTopic.validate(topic, false);
        int count = 0;
        List<MockMQTTProvider> list = _subscribers.get(host);
        if (list != null) {
            for (MockMQTTProvider provider : list) {
                if (MqttTopic.isMatched(provider._topicFilter, topic)) {
                    MqttMessage copy = new MqttMessage(message.getPayload().clone());
                    copy.setQos(Math.min(message.getQos(), provider._listener.getTrigger().getQoS().toInt()));
                    copy.setId(_nextId.updateAndGet(i -> i >= 65535 ? 1 : i + 1));
                    provider._inbox.add(new Object[] { topic, copy });
                    count++;
                }
            }
        }
        return count;
    }

    public void run() {
        try {
            while (!_stopped) {
                Object[] next = _inbox.poll(200, TimeUnit.MILLISECONDS);
                if (next != null && !_stopped) {
                    _listener.messageArrived((String) next[0], (MqttMessage) next[1]);
                }
            }
        } catch (InterruptedException | MqttException e) {
            JournalLogger.logDebugPlus(2, CommonMessagingBundle.LOG_MSG, 173, "Mock MQTT provider for trigger " + _listener.getTrigger().getName() + " ends: " + e);
        } finally {
            stop();
        }
    }

    void stop() {
        _stopped = true;
        List<MockMQTTProvider> list = _subscribers.get(_host);
        if (list != null) {
            list.remove(this);
        }
    }
}
