package com.wm.app.b2b.server.cm.consumer;

import com.wm.data.IData;

/**
 * Protocol information of a service invoked by a messaging trigger. ExecutionTask puts it on the
 * invoke state, where the service can read which trigger and protocol delivered its message.
 */
public class CommonMessagingProtocolInfoIf {
    private final Trigger _trigger;

    public CommonMessagingProtocolInfoIf(Trigger trigger) {
        _trigger = trigger;
    }

    /**
     * The trigger's protocol details, e.g. alias, topic and QoS for MQTT.
     */
    public IData getProtocolInfo() {
        return _trigger.getProtocolInfo();
    }
}
