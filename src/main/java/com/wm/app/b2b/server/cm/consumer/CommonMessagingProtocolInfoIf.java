package com.wm.app.b2b.server.cm.consumer;

/**
 * The protocol information of a service invoked by a messaging trigger. ExecutionTask puts it on
 * the invoke state in place of an HTTP ProtocolState, which marks the invoke as coming from a
 * trigger rather than an HTTP request.
 */
public class CommonMessagingProtocolInfoIf {

    CommonMessagingProtocolInfoIf(Trigger trigger) {
    }
}
