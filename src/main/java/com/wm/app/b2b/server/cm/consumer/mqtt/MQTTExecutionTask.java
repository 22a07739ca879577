package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.ConsumerThreadPool;
import com.wm.app.b2b.server.cm.consumer.ExecutionTask;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.app.b2b.server.cm.message.mqtt.MQTTMessageWrapper;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.lang.ns.NSMQTTTrigger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT implementation of the ExectionTask
 *
 */
public class MQTTExecutionTask extends ExecutionTask<MqttMessage>  {
    /**
     * Kept as MQTTTrigger so the MQTT-specific accessors can be reached without casting the base
     * trigger.
     */
    private MQTTTrigger _mqttTrigger;

    /**
     * Constructor for MQTT ExecutionTask
     *
     * @param alias connection alias the message was received on
     * @param messageFromProvider The message recieved from provider
     * @param trigger The trigger associated with the message
     * @param threadPool The thread pool that will execute this task in it's own thread
     */
    MQTTExecutionTask(ConnectionAlias alias, MqttMessage messageFromProvider, MQTTTrigger trigger, ConsumerThreadPool threadPool) {
        super(alias, messageFromProvider, trigger,threadPool);
        this._mqttTrigger = trigger;
    }

    /**
     * Implementation of decode for MQTT message
     *
     * @param message the message to decode.
     * @return a message wrapper containing the decoded message.
     * @throws CommonMessagingException indicates an error in decoding the message.
     */
    @Override
    protected MQTTMessageWrapper decode (MqttMessage message) throws CommonMessagingException {
        // Null message or null payload is rejected before wrapping. A zero-length payload passes
        // through.
        if (message == null) {
            throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "MQTTExecutionTask#decode message");
        }
        if (message.getPayload() == null) {
            throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "MQTTExecutionTask#decode message.payload");
        }
        // How the payload is decoded is taken from the trigger, not from the message.
        return new MQTTMessageWrapper(message, _mqttTrigger.getDecodingType());
    }

    /**
     * Implementation of check duplicate detection for MQTT message
     *
     * @param message The invocation payload to check for duplicate
     */
    @Override
    protected void checkForDuplicates(MqttMessage message) {
        //do nothing

    }

    /**
     * Implementation of invoke service for MQTT message
     *
     * @param message the decoded message to process
     * @throws Exception indicates an error in invoking the service
     */
    @Override
    protected void invokeService(MessageWrapper message) throws Exception {
        // The trigger runs the decoded message through its service.
        _mqttTrigger.processMessage(message);
    }

    /**
     * Implementation of acknowledge() for MQTT
     *
     * @param message
     * @throws CommonMessagingException
     */
    @Override
    protected void acknowledge(MqttMessage message) throws CommonMessagingException {
        // Delegates so that acknowledgement goes through the trigger's listener and client handle.
        _mqttTrigger.acknowledgeMessage(message);
    }

    /**
     * Implementation of suspend that suspends trigger if redelivery=suspendIfConfigured and not at MOST_ONCE QOS
     */
    @Override
    protected void supendIfConfigured() {
        // Action 1 suspends the trigger, per this method's description. AT_MOST_ONCE is excluded
        // because a QoS 0 message is never redelivered, so suspending cannot bring the failed
        // message back.
        if (_mqttTrigger.getRedeliveryFailureAction() == 1 &&
                !_mqttTrigger.getQoS().equals(NSMQTTTrigger.QOSMode.AT_MOST_ONCE)) {
            _mqttTrigger.stopTrigger(true);
        }
    }
}
