package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Runs one provider message through preprocess, the trigger service and postprocess on a consumer
 * pool thread. T is the provider's own message type; subclasses supply decoding, duplicate checks,
 * the invoke and the acknowledgement.
 */
public abstract class ExecutionTask<T> implements Runnable {

    /**
     * Read once when the class loads. When true, every execution shares the trigger's server
     * session; otherwise setup creates one session per message, and processMessage deletes it
     * afterwards.
     */
    private static boolean _reuseSession = Config.getBooleanProperty(false, "watt.server.commonmessaging.trigger.reuseSession");

    protected ConnectionAlias _alias;

    private Trigger _trigger;
    private T _messageFromProvider;
    private MessageWrapper _message;
    private Session _newSession;

    // ThreadPool of threads used for execution
    protected ConsumerThreadPool _threadPool;

    private static SessionManager _ssnMgr;

    protected ExecutionTask(ConnectionAlias alias, T messageFromProvider, Trigger trigger, ConsumerThreadPool threadPool) {
        _alias = alias;
        _messageFromProvider = messageFromProvider;
        _threadPool = threadPool;
        _trigger = trigger;
    }

    // run() uses a "catch (Throwable t)" to ensure we see all the
    // possible failures.
    // This within a finally clause to decrement the count for whichever
    // queue we are delivering.
    /*
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            String currentThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(currentThreadName + " - Common Messaging Trigger ExecutionTask - " + _trigger.getName());

            try {
                processMessage();
            } catch (Throwable t) {
                JournalLogger.logCritical(CommonMessagingBundle.LOG_MSG, 173, new String[] { "processMessage failed: " + t });
            }
        } finally {
            // Both completion callbacks run whatever processMessage does, including a null message
            // or a thrown Error, so the pool and trigger-control counts drop exactly once per
            // task.
            _threadPool.onComplete();
            _trigger.getTriggerControl().onComplete();
        }
    }

    protected void processMessage() {
        // A null provider message is skipped outright: nothing is acknowledged and no session is
        // created, but run still signals completion.
        if (_messageFromProvider == null) {
            return;
        }

        // Acknowledgement defaults to true. Every failure path below either keeps true or takes a
        // handler's result, and those handlers also return true, so a failed message is
        // acknowledged rather than redelivered.
        boolean shouldAck = true;
        boolean shouldProcess = true;
        boolean suspendTrigger = false;
        try {
            try {
                _message = preprocess(_messageFromProvider);
                // A null wrapper skips the service invoke, but postprocess still acknowledges the
                // message.
                if (_message == null) {
                    shouldProcess = false;
                }
            } catch (CommonMessagingException e) {
                // Covers failures raised by checkForDuplicates or decode. The message is
                // acknowledged, and the trigger is asked to suspend if so configured.
                JournalLogger.logCritical(CommonMessagingBundle.DECODING_FAILURE, 173, _trigger.getName(), e);
                // Unfortunately the processing failed in a way not covered by
                // error handling.
                // Put logic here for any cleanup activities that may be necessary
                shouldAck = true; // Stop delivery of the message
                shouldProcess = false;
                suspendTrigger = true;
            } catch (ISRuntimeException rte) {
                // The handler decides the acknowledgement; suspension is requested, as for
                // CommonMessagingException.
                JournalLogger.logError(CommonMessagingBundle.PREPROCESSING_FAILURE, 173, _trigger.getName(), rte);
                // Put logic here for any cleanup activities that may be necessary
                shouldAck = handlePreProcessingRTE(rte);
                shouldProcess = false;
                suspendTrigger = true;
            } catch (Throwable ex) {
                // Any other throwable is acknowledged without requesting suspension. This includes
                // a ClassCastException from setup when the thread is not a ServerThread.
                JournalLogger.logError(CommonMessagingBundle.PREPROCESSING_FAILURE, 173, _trigger.getName(), ex);
                // Unfortunately the processing failed in a way not covered by
                // error handling.
                // Put logic here for any cleanup activities that may be necessary
                shouldAck = true; // Stop delivery of the message
                shouldProcess = false;
                handlePreProcessingException(ex);
            }

            if (shouldProcess) {
                try {
                    // Run the triggered service after success of preprocess()
                    process(_message);
                } catch (ISRuntimeException rte) {
                    // Failures while processing never request suspension; only preprocessing
                    // failures do.
                    JournalLogger.logError(CommonMessagingBundle.PROCESSING_FAILURE,173,new String[]{_trigger.getName(), _message.getMsgID(), rte.toString()});
                    shouldAck = handleProcessingRTE(rte);
                } catch (Throwable ex) {
                    // _message is non-null here, because shouldProcess stays true only when
                    // preprocess returned a wrapper.
                    JournalLogger.logError(CommonMessagingBundle.PROCESSING_FAILURE,173,new String[]{_trigger.getName(), _message.getMsgID(), ex.toString()});
                    Server.logError(ex);
                    shouldAck = true; // Stop delivery of the message
                    handleProcessingException(ex);
                }
            }
            try {
                // Acknowledgement works on the original provider message, not the wrapper. A
                // failure here is only logged, and the session cleanup below still runs.
                postprocess(_messageFromProvider, shouldAck, suspendTrigger);
            } catch (Throwable t) {
                JournalLogger.logError(CommonMessagingBundle.POSTPROCESSING_FAILURE,173,new String[]{_trigger.getName(), (_message == null ? "NULL" : _message.getMsgID()), t.toString()});
            }
        } finally {
            // Only set when sessions are not reused and createContext returned; the shared trigger
            // session is never deleted here.
            if (_newSession != null) {
                try {
                    getSessionManager().deleteContext(_newSession.getSessionID());
                } catch (Exception e) {
                    JournalLogger.logError(9998, 173, e);
                }
            }
        }
    }

    /**
     * Setup the server thread and InvokeState for user and session.
     * 
     * @param wrappedMessage
     *            The wrapped message
     */
    protected void setup(MessageWrapper wrappedMessage) {
        // Set up the user associated with the Trigger here and assign the server thread
        InvokeState iState = new InvokeState();
        // The task must run on a ServerThread, or the cast fails and processMessage acknowledges
        // the message without invoking the service.
        ServerThread svr_thread = (ServerThread) Thread.currentThread();

        // A fresh InvokeState per message, so user, session and protocol info are set anew for
        // each execution on a pooled thread.
        svr_thread.setInvokeState(iState);

        CommonMessagingProtocolInfoIf protocolInfo = new CommonMessagingProtocolInfoIf(_trigger);
        iState.setProtocolInfoIf(protocolInfo);
        iState.setUser(new User(_trigger.getExecuteUser()));
        iState.setFromTrigger(true);
        if (_reuseSession) {
            iState.setSession(_trigger.getServerSession());
        } else {
            try {
                // Trigger name and message ID are joined with no separator, e.g. "t1" and "42"
                // give "t142".
                String name = _trigger.getName() + wrappedMessage.getMsgID();
                _newSession = getSessionManager().createContext(Long.MAX_VALUE, name);
                _newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
                iState.setSession(_newSession);
            } catch (Exception e) {
                JournalLogger.logCritical(9998, 173, e);
            }
        }
    }

    /**
     * Get an instance of the SessionManager or created one if it doesn't exist already
     * 
     * @return an instance of the Session Manager
     * @throws Exception
     */
    private SessionManager getSessionManager() throws Exception {
        // Created lazily once and shared by all tasks through the static field.
        if (_ssnMgr == null) {
            _ssnMgr = SessionManager.create();
        }
        return _ssnMgr;
    }

    /*****************************
     * Error Handling *
     *****************************/

    // ====================
    // Handle RTE
    // ====================
    /**
     * Handle an ISRuntimeException that occurred during pre-processing.
     * 
     * Default action is to acknowledge and eat the message.
     */
    private boolean handlePreProcessingRTE(ISRuntimeException rte) {
        // The result becomes shouldAck; true acknowledges the message despite the failure.
        return true;
    }

    /**
     * Handle an exception that occurred during pre-processing.
     * 
     * Default action is to acknowledge and eat the message.
     */
    private void handlePreProcessingException(Throwable t) {
        // Default is to acknowledge and eat the message
    }

    /**
     * Handle an ISRuntimeException that occurred during processing.
     * 
     * Default action is to acknowledge and eat the message.
     * @param rte
     */
    private boolean handleProcessingRTE(ISRuntimeException rte) {
        // The result becomes shouldAck; true acknowledges the message despite the failure.
        return true;
    }

    /**
     * Handle an exception that occurred during processing.
     * 
     * Default action is to acknowledge and eat the message.
     */
    private void handleProcessingException(Throwable t) {
        // Default is to acknowledge and eat the message
    }

    /*****************************
     * Abstract Functions *
     *****************************/

    // ====================
    // pre/post process
    // ====================

    /**
     * Process the messageFromProvider before doing the service invoke.
     * 
     * @param messageFromProvider
     * @throws CommonMessagingException
     */
    protected MessageWrapper preprocess(T messageFromProvider) throws ISRuntimeException, CommonMessagingException {
        // duplicate detection
        checkForDuplicates(messageFromProvider);

        // decode the message and set up necessary environment
        MessageWrapper messageWrapper = decode(messageFromProvider);
        // Order matters: duplicates are checked on the raw message, and setup needs the decoded
        // wrapper because the session name uses its message ID.
        setup(messageWrapper);

        return messageWrapper;
    }

    /**
     * Process the messageFromProvider after the service invoke with the processing result.
     * 
     * @param messageFromProvider
     * @param shouldAck
     * @param suspendTrigger
     * @throws CommonMessagingException
     */
    protected void postprocess(T messageFromProvider, boolean shouldAck, boolean suspendTrigger) throws CommonMessagingException {
        // Acknowledgement happens before any suspension request.
        if (shouldAck) {
            acknowledge(messageFromProvider);
        }
        if (suspendTrigger) {
            supendIfConfigured();
        }
    }

    // ====================
    // decode and check duplicates of messageFromProvider
    // ====================

    /**
     * Decode messageFromProvider to wrapped message.
     * 
     * @param messageFromProvider
     * @return message wrapper
     * @throws CommonMessagingException
     */
    protected abstract MessageWrapper decode(T messageFromProvider) throws CommonMessagingException;

    /**
     * Check message for duplicates.
     * 
     * @param messageFromProvider
     * @throws CommonMessagingException
     */
    protected abstract void checkForDuplicates(T messageFromProvider) throws CommonMessagingException;

    // ====================
    // service invoke and result processing on messageFromProvider
    // ====================

    /**
     * Process the request
     * 
     * @param message
     *            The wrapped message
     * 
     * @throws Exception
     *             Generic exception
     */
    private void process(MessageWrapper message) throws Exception {
        invokeService(message);
    }

    /**
     * Invoke service
     */
    protected abstract void invokeService(MessageWrapper messageWrapper) throws Exception;

    /**
     * Acknowledge messageFromProvider processing.
     * 
     * @param messageFromProvider
     * @throws CommonMessagingException
     */
    protected abstract void acknowledge(T messageFromProvider) throws CommonMessagingException;

    /**
     * Configurable if the providing listener should suspend on exception.
     */
    protected abstract void supendIfConfigured();
}
