package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.ConsumerThreadPool;
import com.wm.app.b2b.server.cm.consumer.Listener;
import com.wm.app.b2b.server.cm.consumer.MessageListenerQueue;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Implementation of the MQTT message listener.  Contains the logic to connect and subscribe
 * to receive messages from an MQTT Server.  It instantiates the MQTTConsumerClientHandle that is used
 * to communicate with the Server.
 *
 */
public class MQTTListener extends Listener implements MqttCallback {

    private MQTTConnectionAlias _alias;
    private MQTTTrigger _trigger;
    private MessageListenerQueue<MqttMessage> _messageQueue;
    private MockMQTTProvider _mockProvider;

    private MQTTConsumerClientHandle _clientHandle;

    /**
     * MQTT Listener constructor
     * @param alias
     * @param trigger
     * @param threadPool
     */
    MQTTListener(MQTTConnectionAlias alias, MQTTTrigger trigger, ConsumerThreadPool threadPool) {
        super(trigger,threadPool);
        this._alias = alias;
        this._trigger = trigger;
        // Keeps the queue at least one slot long. For example, a capacity of 0 or -5 becomes 1.
        int queueCapacity = trigger.getQueueCapacity();
        if (queueCapacity < 1) {
            queueCapacity = 1;
        }
        _messageQueue = new MessageListenerQueue<>(queueCapacity);
    }

    /**
     * Init for the MQTTListener which connects to the provider, or starts the mock provider.
     *
     * @throws Exception Any exception occured during processing,
     */
    @SuppressWarnings("MagicConstant")
    @Override
    protected void init() throws Exception {
        //initialize the listener only if trigger is not marked as suspended

        if (!_trigger.isSuspended()){
            //if the host starts with the below prefix, it is meant to connect to a mock provider.
            if (_alias.getHost()!=null && _alias.getHost().startsWith("mock-tcp://localhost")) {

                // Only the exact prefix selects the mock. A null host goes to the real connection
                // path.
                JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173,
                "Initializing mock MQTT message listener for trigger " + _trigger.getName());
                //Initializing a mock provider listener.
                _mockProvider = new MockMQTTProvider(this);
                // The mock provider runs on its own thread. destroy stops it only when no client
                // handle exists.
                Thread t = new Thread(_mockProvider);
                t.start();
            }
            else {
                JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173,
                "Initializing message listener for trigger " + _trigger.getName());
                // createConnection also subscribes to the trigger's topic.
                getClientHandle().createConnection();
            }
        }
    }

    public MQTTConsumerClientHandle getClientHandle(){
        // Created lazily. destroy resets it to null, so the next init builds a new handle.
        if(_clientHandle == null){
            _clientHandle = new MQTTConsumerClientHandle(_alias,_trigger,this);
        }
        return _clientHandle;
    }

    @Override
    protected ConnectionAlias getConnectionAlias() {
        return this._alias;
    }

    /**
     * Thread that runs the listener loop. It will retrieve message from the message queue
     * and begin the thread pool execution of the ExecutionTask.
     *
     */
    @Override
    protected void processMessages() {
        // RECONNECTING and SUSPENDED keep the loop alive. Any other status ends it and destroys
        // the connection.
        while(_status.equals(Status.RUNNING) || _status.equals(Status.RECONNECTING) || _status.equals(Status.SUSPENDED)) {
                try {
                    // block here while the listener is suspended.
                    _suspendLatch.semWait();
                } catch (InterruptedException e1) {
                    //The thread was interrupted while waiting; continue with the loop.
                }
                // Status can change while waiting on the latch, so it is checked again before
                // taking a message.
                if(!isRunning()){ //if not running anymore, then break
                    break;
                }

                MqttMessage messageFromProvider = null;

                try{
                    // A null result, or an exception here, just moves on to the next pass.
                    messageFromProvider = _messageQueue.poll();
                }catch(Exception e){
                    Server.logError(e);
                }

                if (messageFromProvider != null) {

                    try {
                        MQTTExecutionTask task = new MQTTExecutionTask(_alias, messageFromProvider, _trigger, _threadPool);
                        // The message has already left the queue at this point. If preparing or
                        // submitting fails, the error is only logged and the loop continues.
                        _trigger.getTriggerControl().prepareToExecuteTrigger();
                        _threadPool.runTarget(task);
                    }
                    catch (Throwable t) {
                       JournalLogger.logCritical(CommonMessagingBundle.COULD_NOT_START_EXECUTION_TASK, 173, new String[]{_trigger.getName(), t.getLocalizedMessage()});
                    }
                }
        }

        // Cleaning up the connection.
        destroy();
        // destroy does not clear the queue, so the size logged here includes messages that were
        // never dispatched.
        JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, "Stopping listener for trigger: " + _trigger.getName() + ". Trigger queue size = " + getQueueSize());
    }

    protected MessageListenerQueue<MqttMessage> getQueue() {
        return this._messageQueue;
    }

    protected void clearQueue(){
        _messageQueue.clear();
    }

    public int getQueueSize() {
        return _messageQueue.size();
    }


    @Override
    public boolean isProcessing() {
        // Only counts queued messages. Tasks already running in the pool are not counted.
        return (getQueueSize() > 0);
    }

    @Override
    protected boolean isActive() {
         // MQTT listener is always active.
        return true;
    }

    /**
     * Invoked when the listener is being stopped to clean up any resources.
     */
    @Override
    protected void destroy() {
        // A real connection and a mock provider are treated as alternatives. When a handle exists,
        // the mock is not stopped.
        if (_clientHandle != null) {
            _clientHandle.closeConnection();
        }
        else if (_mockProvider != null) {
            _mockProvider.stop();
        }
        _clientHandle = null;
    }

    /**
     * Unsubscribes from MQTT topic.
     */
    @Override
    protected void unsubscribe() {
        // Without a handle, as with the mock provider, nothing is unsubscribed. Errors are logged,
        // not propagated.
        if (_clientHandle != null) {
            try {
                _clientHandle.unsubscribe();
                //logging the unsubscription.
                JournalLogger.logInfo(CommonMessagingBundle.UNSUBSCRIBED, 173, new String []{_trigger.getName(),_trigger.getTopic()});
            }
            catch(Exception e) {
                //logging unsubscription error.
                JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_UNSUBSCRIBE, 173, new String []{_trigger.getName(),_trigger.getTopic(),e.toString()});
            }
        }
    }

    public MQTTTrigger getTrigger() {
        return _trigger;
    }

    /**
     * Called when consumer connection is reported to be lost.
     *
     * @param t throwable returned by SDK
     */
    @Override
    public void connectionLost(Throwable t) {
        // A null throwable is treated as a real failure, and its cause is logged as null.
        boolean stopTrigger = true;
        if (t != null && t.getCause() != null && t.getCause() instanceof MqttException && ((MqttException)t.getCause()).getReasonCode() == MqttException.REASON_CODE_CLIENT_DISCONNECTING) {
            //the client is disconnecting, likely because the trigger is stopping. Ignore the exception in this case.
            stopTrigger = false;
            JournalLogger.logDebugPlus(2, CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _trigger.getName() + " is ignoring reported error because trigger is already stopping.");
        }
        if (stopTrigger) {
            JournalLogger.logError(CommonMessagingBundle.LOG_MSG, 173, "The MQTT provider has reported a connection failure to trigger " + _trigger.getName() + ": " + t + ", cause: " + (t != null ? t.getCause() : null));
            stopAndReportError(t);
        }
    }

    /**
     * MQTT's callback when a message delivery complete is received.
     *
     * @param mt MqttDeliveryToken returned by SDK
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken mt) {
        JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "[MQTTCallback#deliveryComplete " + mt);
    }

    /**
     * Method called when a new message is received from the MQTT SDK
     *
     * @param topic
     *      topic the message was received upon
     * @param message
     *      MqttMessage message returned by SDK
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _trigger.getName() + " received message ID: " + message.getId());
        // if the listener is suspended, block here until it is resumed.
        //At this point the received message will be processed normally.
        if (_status.equals(Status.SUSPENDED)){
            try {
                _suspendLatch.semWait();
            } catch (InterruptedException e1) {
                //The thread was interrupted while waiting; continue processing.
            }
            if (_status.equals(Status.PREPARING_TO_STOP) || _status.equals(Status.STOPPING) || _status.equals(Status.STOPPED)) {
                //Trigger was suspended, but now some other event has resulted in the trigger preparing to stop or stopping.
                JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _trigger.getName() + " is not processing message ID: " + message.getId() + " after suspend event because trigger is now stopping.");
                // connectionLost ignores this reason code. Throwing it ends this
                // delivery without reporting a connection failure.
                throw new MqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING, new CommonMessagingException());
            }
            JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _trigger.getName() + " is processing message ID: " + message.getId() + " after suspend event (staus = " + _status + ")");
        }

        try {
            // If the thread is interrupted and the listener is not running, the message is not
            // queued, and this delivery ends unacknowledged as for a suspended trigger that stops.
            _messageQueue.put(message);
        } catch (InterruptedException e) {
            if (isRunning()) {
                // did not get the message placed in the queue try doing a put again.
                try {
                    _messageQueue.put(message);
                } catch (InterruptedException ie) {
                    Server.logError(ie);
                    JournalLogger.logCritical(CommonMessagingBundle.LOG_UNEXPECTED_ERROR, 173, ie);
                    throw new MqttException(ie);
                }
            } else {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING, new CommonMessagingException());
            }
        }

        // In AUTO mode the message is acknowledged as soon as it is queued, before the service
        // runs. Otherwise the execution task acknowledges it through acknowledgeMessage. With no
        // handle, as with the mock provider, nothing is acknowledged.
        MQTTConsumerClientHandle clientHandle = _clientHandle;
        if (_trigger.getAcknowledgeMode().equals(NSMQTTTrigger.AckMode.AUTO) && clientHandle != null) {
            //message was queued up, now acknowledge it
            try {
                clientHandle.messageArrivedComplete(message.getId(), message.getQos());
            } catch (CommonMessagingException e) {
                JournalLogger.logCritical(CommonMessagingBundle.LOG_UNEXPECTED_ERROR, 173, "Unable to acknowledge message: " + e);
            }
        }
    }

    /**
     * Acknowledges a particular message through the client handle.
     * @param message
     * @throws CommonMessagingException
     */
    void acknowledgeMessage(MqttMessage message) throws CommonMessagingException {
        // After destroy, or with the mock provider, the handle is null and this does nothing.
        // destroy may clear the field meanwhile, so it is read once.
        MQTTConsumerClientHandle clientHandle = _clientHandle;
        if (clientHandle != null) {
            clientHandle.messageArrivedComplete(message.getId(), message.getQos());
        }
    }
}
