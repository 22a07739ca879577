package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.Listener;
import com.wm.app.b2b.server.cm.consumer.Trigger;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.cm.consumer.TriggerControl;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The MQTT trigger built from an NSMQTTTrigger node: it subscribes to its topic through an
 * MQTTListener on its connection alias and runs its service for every message. TriggerConfiguration
 * starts it when the alias turns RUNNING and stops it when the alias turns STOPPING.
 */
public class MQTTTrigger implements Trigger {
    private final NSMQTTTrigger _node;
    private final String _name;
    private volatile boolean _enabled;
    private volatile boolean _suspended;
    private volatile MQTTListener _listener;
    private final TriggerControl _triggerControl = new TriggerControl();
    private Session _serverSession;
    private Throwable _lastError;
    private FailureType _lastErrorType = FailureType.INVALID;

    public MQTTTrigger(NSMQTTTrigger node) throws CommonMessagingException {
        _node = node;
        _name = node.getNSName().getFullName();
        String[][] required = { { "aliasName", node.getAliasName() }, { "topic", node.getTopic() }, { "serviceName", node.getServiceName() } };
        for (String[] param : required) {
            if (param[1] == null) {
                throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRIGGER_MISSING_PARAMETER, _name + ": " + param[0]);
            }
        }
        _enabled = node.isEnabled();
        _suspended = node.isSuspended();
    }

    public String getName() {
        return _name;
    }

    public String getAliasName() {
        return _node.getAliasName();
    }

    public String getTopic() {
        return _node.getTopic();
    }

    public NSMQTTTrigger.QOSMode getQoS() {
        return _node.getQoS();
    }

    public NSMQTTTrigger.AckMode getAcknowledgeMode() {
        return _node.getAcknowledgeMode();
    }

    public int getQueueCapacity() {
        return _node.getQueueCapacity();
    }

    public String getDecodingType() {
        return _node.getDecodingType();
    }

    public int getRedeliveryFailureAction() {
        return _node.getRedeliveryFailureAction();
    }

    public String getExecuteUser() {
        return _node.getExecuteUser();
    }

    public NSName getService() {
        return NSName.create(_node.getServiceName());
    }

    public String[] getDestinations() {
        return new String[] { getTopic() };
    }

    public String getProtocolType() {
        return "MQTT";
    }

    public IData getProtocolInfo() {
        IData info = IDataFactory.create();
        IDataCursor c = info.getCursor();
        IDataUtil.put(c, "aliasName", getAliasName());
        IDataUtil.put(c, "topic", getTopic());
        IDataUtil.put(c, "qos", Integer.valueOf(getQoS().toInt()));
        c.destroy();
        return info;
    }

    public TriggerControl getTriggerControl() {
        return _triggerControl;
    }

    public synchronized void startTrigger() throws Exception {
        if (isRunning()) {
            throw new CommonMessagingException(CommonMessagingBundle.TRIGGER_ALREADY_RUNNING, _name);
        }
        CommonMessagingSubsystem cms = CommonMessagingSubsystem.getInstance();
        MQTTConnectionAlias alias = (MQTTConnectionAlias) cms.getRuntimeConfiguration().getConnectionAlias(getAliasName());
        _lastError = null;
        _lastErrorType = FailureType.INVALID;
        // The listener connects and subscribes on a pool thread; a failure there comes back
        // through setLastError.
        _listener = new MQTTListener(alias, this, cms.getTriggerConfiguration().getThreadPool());
        _listener.runTarget();
        JournalLogger.logInfo(CommonMessagingBundle.TRIGGER_STARTED, 173, _name);
    }

    public void prepareToStopTrigger() {
        MQTTListener listener = _listener;
        if (listener != null) {
            listener.prepareToStop();
        }
    }

    /**
     * A stop asked for by an administrator (fromConnectionAlias false) also unsubscribes the
     * topic; a stop from the alias or after a failed message keeps the subscription, so the
     * broker keeps what arrives meanwhile for a persistent session.
     */
    public void stopTrigger(boolean fromConnectionAlias) {
        MQTTListener listener = _listener;
        if (listener != null && !listener.isStopped()) {
            listener.stop(0, !fromConnectionAlias);
        }
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * True from the start request until the listener begins to stop.
     */
    public boolean isRunning() {
        MQTTListener listener = _listener;
        return listener != null && !listener.isStopped() && listener.getStatus() != Listener.Status.STOPPING;
    }

    public boolean isSuspended() {
        return _suspended;
    }

    public Listener.Status getStatus() {
        MQTTListener listener = _listener;
        return listener == null ? Listener.Status.STOPPED : listener.getStatus();
    }

    public void suspend() {
        _suspended = true;
        MQTTListener listener = _listener;
        if (listener != null && listener.isRunning()) {
            listener.suspend();
            JournalLogger.logInfo(CommonMessagingBundle.TRIGGER_SUSPENDED, 173, _name);
        }
    }

    /**
     * Enables the trigger and resumes it when suspended; it is started when its alias is connected.
     */
    public void enable() throws Exception {
        boolean wasSuspended = _suspended;
        _enabled = true;
        _suspended = false;
        MQTTListener listener = _listener;
        if (listener != null && listener.getStatus() == Listener.Status.SUSPENDED) {
            listener.resume();
            JournalLogger.logInfo(CommonMessagingBundle.TRIGGER_RESUMED, 173, _name);
            return;
        }
        if (wasSuspended && isRunning()) {
            // started while suspended, so it never subscribed
            stopTrigger(true);
        }
        if (!isRunning() && isAliasConnected()) {
            startTrigger();
        }
    }

    public void disable() throws Exception {
        _enabled = false;
        stopTrigger(false);
    }

    private boolean isAliasConnected() {
        try {
            return CommonMessagingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(getAliasName()).isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers (again) with the trigger configuration and, when its alias exists (it may be
     * created after this trigger was loaded), observes the alias and starts when the alias is
     * already connected. Returns false when this fails.
     */
    public boolean register() {
        try {
            CommonMessagingSubsystem cms = CommonMessagingSubsystem.getInstance();
            TriggerConfiguration tc = cms.getTriggerConfiguration();
            tc.registerTrigger(this);
            if (cms.getRuntimeConfiguration().doesConnectionAliasExist(getAliasName())) {
                ConnectionAlias alias = cms.getRuntimeConfiguration().getConnectionAlias(getAliasName());
                // Observable ignores an observer it already has.
                alias.addObserver(tc);
                alias.setTriggerDependency(true);
                if (isEnabled() && !isRunning() && alias.isConnected()) {
                    startTrigger();
                }
            }
            return true;
        } catch (Exception e) {
            JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_REGISTER_TRIGGER, 173, new String[] { _name, e.toString() });
            return false;
        }
    }

    /**
     * A listener that ends with a runtime error is handed to its alias as a failed trigger, so
     * the alias's retries restart it.
     */
    public void setLastError(Throwable t, FailureType error) {
        _lastError = t;
        _lastErrorType = error;
        MQTTListener listener = _listener;
        if (t != null && error == FailureType.RUNTIME_ERROR && _enabled && listener != null && listener.isStopped()) {
            try {
                CommonMessagingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(getAliasName())
                        .addFailedTrigger(_name, ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_RUNNING);
            } catch (Exception e) {
                JournalLogger.logError(CommonMessagingBundle.LOG_MSG, 173, "Trigger " + _name + " cannot report its failure to its alias: " + e);
            }
        }
    }

    /**
     * Runs the trigger's service with the decoded message as its pipeline. ExecutionTask has set
     * the execute user and the session on this thread's invoke state.
     */
    public void processMessage(MessageWrapper messageWrapper) throws Exception {
        Service.doInvoke(getService(), messageWrapper.getAsData());
    }

    /**
     * With ack mode AUTO the listener acknowledged the message when it was queued; otherwise it
     * is acknowledged here, after processing.
     */
    void acknowledgeMessage(MqttMessage message) throws CommonMessagingException {
        if (getAcknowledgeMode() == NSMQTTTrigger.AckMode.AUTO) {
            return;
        }
        MQTTListener listener = _listener;
        if (listener == null) {
            throw new CommonMessagingException(CommonMessagingBundle.CANNOT_ACK_BC_LISTENER_NULL, _name);
        }
        listener.acknowledgeMessage(message);
    }

    /**
     * The session shared by all executions when watt.server.commonmessaging.trigger.reuseSession
     * is true.
     */
    public synchronized Session getServerSession() {
        if (_serverSession == null) {
            _serverSession = SessionManager.create().createContext(Long.MAX_VALUE, _name);
            _serverSession.setTriggerSessionType(Session.TriggerSessionType.Shared);
        }
        return _serverSession;
    }

    public void unsubscribe() {
        MQTTListener listener = _listener;
        if (listener != null) {
            listener.unsubscribe();
        }
    }

    public synchronized void destroy() {
        stopTrigger(true);
        _listener = null;
        if (_serverSession != null) {
            SessionManager.create().deleteContext(_serverSession.getSessionID());
            _serverSession = null;
        }
    }

    public IData getAsData() {
        return getAsData(false);
    }

    public IData getAsData(boolean includeStatus) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "name", _name);
        IDataUtil.put(c, "aliasName", getAliasName());
        IDataUtil.put(c, "topic", getTopic());
        IDataUtil.put(c, "serviceName", _node.getServiceName());
        IDataUtil.put(c, "qos", getQoS().name());
        IDataUtil.put(c, "ackMode", getAcknowledgeMode().name());
        IDataUtil.put(c, "queueCapacity", String.valueOf(getQueueCapacity()));
        IDataUtil.put(c, "decodingType", getDecodingType());
        IDataUtil.put(c, "redeliveryFailureAction", String.valueOf(getRedeliveryFailureAction()));
        IDataUtil.put(c, "executeUser", getExecuteUser());
        IDataUtil.put(c, "enabled", String.valueOf(_enabled));
        IDataUtil.put(c, "suspended", String.valueOf(_suspended));
        if (includeStatus) {
            IDataUtil.put(c, "status", getStatus().toString());
            if (_lastError != null) {
                IDataUtil.put(c, "lastError", _lastError.toString());
                IDataUtil.put(c, "lastErrorType", String.valueOf(_lastErrorType));
            }
        }
        c.destroy();
        return data;
    }
}
