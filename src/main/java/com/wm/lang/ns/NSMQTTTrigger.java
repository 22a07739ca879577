package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Namespace node of an MQTT trigger, read from its node.ndf (node_type "MQTTTrigger").
 * Keys of node.ndf (values may be Strings or typed scalars):
 * <ul>
 * <li>aliasName - the MQTT connection alias the trigger subscribes through (required)</li>
 * <li>topic - the topic filter to subscribe to, wildcards allowed (required)</li>
 * <li>serviceName - the service run for every message, e.g. "orders.svc:receive" (required)</li>
 * <li>qos - AT_MOST_ONCE, AT_LEAST_ONCE or EXACTLY_ONCE, or 0, 1, 2 (default AT_MOST_ONCE)</li>
 * <li>ackMode - AUTO (acknowledged once queued) or AFTER_PROCESSING (after the service ran), default AUTO</li>
 * <li>queueCapacity - messages held between the provider and the service (default 10)</li>
 * <li>decodingType - "string" (UTF-8 text, default) or "bytes" (raw byte[])</li>
 * <li>redeliveryFailureAction - 0 acknowledges a message that cannot be preprocessed and goes on;
 * 1 also stops the trigger, unless its QoS is AT_MOST_ONCE (default 0)</li>
 * <li>executeUser - the user the service runs as (default Administrator)</li>
 * <li>enabled - true/false (default true); suspended - true/false (default false)</li>
 * </ul>
 */
public class NSMQTTTrigger extends NSNode {

    public static enum QOSMode {
        AT_MOST_ONCE(0, "0 - At most once"),
        AT_LEAST_ONCE(1, "1 - At least once"),
        EXACTLY_ONCE(2, "2 - Exactly once");

        private final int _value;
        private final String _display;

        QOSMode(int value, String display) {
            _value = value;
            _display = display;
        }

        public int toInt() {
            return _value;
        }

        @Override
        public String toString() {
            return _display;
        }

        /**
         * Accepts the constant name or the number 0, 1, 2; null, empty or anything else gives
         * AT_MOST_ONCE.
         */
        public static QOSMode create(String s) {
            if (s != null) {
                s = s.trim();
                for (QOSMode mode : values()) {
                    if (mode.name().equalsIgnoreCase(s) || String.valueOf(mode._value).equals(s)) {
                        return mode;
                    }
                }
            }
            return AT_MOST_ONCE;
        }
    }

    public static enum AckMode {
        AUTO,
        AFTER_PROCESSING
    }

    private final String _aliasName;
    private final String _topic;
    private final String _serviceName;
    private final QOSMode _qos;
    private final AckMode _ackMode;
    private final int _queueCapacity;
    private final String _decodingType;
    private final int _redeliveryFailureAction;
    private final String _executeUser;
    private final boolean _enabled;
    private final boolean _suspended;

    public NSMQTTTrigger(Package pkg, NSName name, IData data) {
        super(pkg, name);
        IDataCursor c = data.getCursor();
        _aliasName = get(c, "aliasName", null);
        _topic = get(c, "topic", null);
        _serviceName = get(c, "serviceName", null);
        _qos = QOSMode.create(get(c, "qos", null));
        _ackMode = "AFTER_PROCESSING".equalsIgnoreCase(get(c, "ackMode", "")) ? AckMode.AFTER_PROCESSING : AckMode.AUTO;
        _queueCapacity = getInt(c, "queueCapacity", 10);
        _decodingType = get(c, "decodingType", "string");
        _redeliveryFailureAction = getInt(c, "redeliveryFailureAction", 0);
        _executeUser = get(c, "executeUser", "Administrator");
        _enabled = Boolean.parseBoolean(get(c, "enabled", "true"));
        _suspended = Boolean.parseBoolean(get(c, "suspended", "false"));
        c.destroy();
    }

    private static String get(IDataCursor c, String key, String def) {
        Object value = IDataUtil.get(c, key);
        String s = value == null ? null : value.toString().trim();
        return s == null || s.length() == 0 ? def : s;
    }

    private static int getInt(IDataCursor c, String key, int def) {
        try {
            return Integer.parseInt(get(c, key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getAliasName() {
        return _aliasName;
    }

    public String getTopic() {
        return _topic;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public QOSMode getQoS() {
        return _qos;
    }

    public AckMode getAcknowledgeMode() {
        return _ackMode;
    }

    public int getQueueCapacity() {
        return _queueCapacity;
    }

    public String getDecodingType() {
        return _decodingType;
    }

    public int getRedeliveryFailureAction() {
        return _redeliveryFailureAction;
    }

    public String getExecuteUser() {
        return _executeUser;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isSuspended() {
        return _suspended;
    }
}
