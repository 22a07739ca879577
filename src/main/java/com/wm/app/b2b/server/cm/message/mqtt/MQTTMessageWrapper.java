/*
 * Builds a trigger's pipeline view of one MQTT message. The constructor chooses the payload form
 * once and fails early on an unknown decoding type or on bytes that are not valid UTF-8. getAsData
 * then copies that payload and the message's flags into a new IData on each call. The message's
 * int id becomes the String id held by the base class.
 */
package com.wm.app.b2b.server.cm.message.mqtt;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * An MQTT message with its payload decoded by the trigger's decoding type: "string" (the
 * default) decodes strict UTF-8 into a String and fails on malformed bytes; "bytes" hands the raw
 * byte[] on. The service gets the pipeline fields payload, qos (Integer), retained and
 * duplicate (Boolean), and msgID.
 */
public class MQTTMessageWrapper extends MessageWrapper {
    private static final String DECODING_STRING = "string";
    private static final String DECODING_BYTES = "bytes";

    private final MqttMessage _message;
    private final Object _payload;

    public MQTTMessageWrapper(MqttMessage message, String decodingType) throws CommonMessagingException {
        // The int id is turned into text, so an id of 42 gives the msgID "42".
        super(String.valueOf(message.getId()));
        _message = message;
        // The match ignores case, so "STRING" also selects this branch. A null decodingType
        // matches neither branch and ends in the exception below.
        if (DECODING_STRING.equalsIgnoreCase(decodingType)) {
            try {
                // With REPORT, a malformed byte sequence such as a lone 0xC3 throws
                // CharacterCodingException instead of being replaced by U+FFFD.
                _payload = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(message.getPayload())).toString();
            } catch (CharacterCodingException e) {
                // The decoding error is reported as an invalid parameter, naming the payload and
                // the decoder's message.
                throw new CommonMessagingException(CommonMessagingBundle.INVALID_PARAMETER, new Object[] { "payload (UTF-8)", e.toString() });
            }
        } else if (DECODING_BYTES.equalsIgnoreCase(decodingType)) {
            // The bytes go into the pipeline as they are, with no decoding and no check.
            _payload = message.getPayload();
        } else {
            throw new CommonMessagingException(CommonMessagingBundle.INVALID_PARAMETER, new Object[] { "decodingType", decodingType });
        }
    }

    @Override
    public IData getAsData() {
        // A new document is built on every call, so fields a service adds to one pipeline do not
        // show up in the next call's result.
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "payload", _payload);
        IDataUtil.put(c, "qos", Integer.valueOf(_message.getQos()));
        IDataUtil.put(c, "retained", Boolean.valueOf(_message.isRetained()));
        IDataUtil.put(c, "duplicate", Boolean.valueOf(_message.isDuplicate()));
        IDataUtil.put(c, "msgID", getMsgID());
        // The cursor is released only after all five puts are done.
        c.destroy();
        return data;
    }
}
