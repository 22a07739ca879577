package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTClientHandle;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Class used for the MQTT subscriber
 *
 */
@SuppressWarnings("MagicConstant")
public class MQTTConsumerClientHandle extends MQTTClientHandle {
    private MQTTTrigger _trigger;

    /**
     * Constructor
     * @param alias
     * @param trigger
     * @param callback The callback class for the MQTT consumer.
     */
    MQTTConsumerClientHandle(MQTTConnectionAlias alias, MQTTTrigger trigger, MqttCallback callback) {
        super (alias, callback);
        this._trigger = trigger;
    }

    /** {@inheritDoc} **/
    @Override
    public void createConnection() throws CommonMessagingException {
        // The base class may leave _client null, and then no subscription is made and no error is
        // raised here. Failures are logged and rethrown, unlike in the other methods of this
        // class.
        super.createConnection();
        if (_client != null) {
            try {
                //subscribe to the given topic for getting messages.
                _client.subscribe(_trigger.getTopic(), _trigger.getQoS().toInt());
                JournalLogger.logDebugPlus(2, CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _trigger.getName() + " is subscribing to topic " + _trigger.getTopic());
            }catch(MqttException me){
                Server.logError(me);
                throw new CommonMessagingException(me);
            }
        }
     }

    /** {@inheritDoc} **/
    @Override
    protected String getClientId() {
        /**
         * ":" in the trigger name is replaced with "__"
         * and "." is replaced with "_".
         */
        String trName = _trigger.getName();
        // For example, trigger "a.b:c" with alias client id "cid" gives "cid_a_b__c".
        trName=trName.replace(":", "__");
        trName=trName.replace('.', '_');

        /**
         * The trigger part is appended to the connection alias client id.
         */
        return _alias.getClientId() + "_" + trName;
    }

    /** {@inheritDoc} **/
    @Override
    protected  MqttConnectOptions createConOpt() {
        // Starts from the alias options so that only the in-flight limit differs per trigger.
        MqttConnectOptions conOpts = super.createConOpt();
        //Limit the in-flight messages to the trigger's queue capacity
        conOpts.setMaxInflight(_trigger.getQueueCapacity());
        return conOpts;
    }

    /**
     * Signals to the client that processing of an arrived message is complete.
     *
     * @param messageId The msgID.
     * @param qos The QOS.
     * @throws CommonMessagingException An exception of type CommonMessagingException is thrown.
     */
    void messageArrivedComplete (int messageId, int qos) throws CommonMessagingException {
        try {
            // Sends the broker acknowledgement for a message that was previously handed to the
            // listener. The MqttException is wrapped without being logged.
            this._client.messageArrivedComplete(messageId, qos);
        }
        catch (MqttException e) {
            throw new CommonMessagingException(e);
        }
    }

    /**
     * The client will be unsubscribed using this method
     *
     * @throws CommonMessagingException The Exception CommonMessagingException to be handled.
     */
    void unsubscribe() throws CommonMessagingException {
        try {
            // Uses the same topic that createConnection subscribed to.
            _client.unsubscribe(_trigger.getTopic());
        }
        catch (MqttException e) {
            throw new CommonMessagingException(e);
        }
    }
}
