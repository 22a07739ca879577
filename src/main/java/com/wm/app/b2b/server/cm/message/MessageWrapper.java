package com.wm.app.b2b.server.cm.message;

import com.wm.data.IData;

/**
 * A provider message decoded for a trigger: its id, and the pipeline fields its trigger service
 * receives.
 */
public abstract class MessageWrapper {
    private final String _msgID;

    protected MessageWrapper(String msgID) {
        _msgID = msgID;
    }

    public String getMsgID() {
        return _msgID;
    }

    /**
     * The decoded message as the fields of the trigger service's input pipeline.
     */
    public abstract IData getAsData();
}
