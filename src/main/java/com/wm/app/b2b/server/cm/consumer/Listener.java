/*
 * Runs a trigger's message listener as a thread-pool task and tracks its lifecycle in a Status
 * value. runTarget hands the listener to the ConsumerThreadPool. The pool thread then calls run,
 * which calls init under _startStopLock, then the subclass's processMessages, and finally reports
 * onComplete to the pool. suspend, resume and stop change the status under the same lock and drive
 * _suspendLatch, which stop posts so that nothing stays parked on it. stop waits a bounded time
 * for isActive to turn false, then calls the subclass's unsubscribe and destroy hooks and ends in
 * STOPPED.
 */
package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

public abstract class Listener implements Runnable {
    /**
     * toString returns the display text, so logs that concatenate a Status show for example "Not
     * Running" for STOPPED; name() still gives the constant name.
     */
    public static enum Status {
        INIT("Initializing"),
        STARTING("Starting"),
        RUNNING("Running"),
        RECONNECTING("Not Running (Trigger Reconnecting)"),
        PREPARING_TO_STOP("Preparing to Stop"),
        STOPPING("Stopping"),
        SUSPENDED("Suspended"),
        STOPPED("Not Running");
        
        private String displayName;
        
        Status(String display){
            displayName = display;
        }
        
        public String toString() {
            return displayName;
        }
    }
    
    private Trigger _trigger;

    protected Status _status;

    protected ConsumerThreadPool _threadPool;
    
    /**
     * Reset by suspend and posted by resume and stop; stop posts it so any wait on it is released
     * before the listener shuts down.
     */
    protected LatchedSemaphore _suspendLatch = new LatchedSemaphore(true);
    
    /**
     * Serializes start-up in run against suspend, resume and stop, so a stop cannot interleave
     * with init; stop holds it for its whole wait, which blocks those calls meanwhile.
     */
    private final Object _startStopLock = new Object();
    
    public Listener(Trigger trigger, ConsumerThreadPool threadPool) {
        setStatus(Status.INIT);
        _trigger = trigger;
        _threadPool = threadPool;
    }

    /**
     * Appends the trigger name to the current pool thread's name, then blocks until the server has
     * finished starting; an exception here is caught in run and ends the listener as STOPPED.
     */
    protected void init() throws Exception {
        Thread.currentThread().setName(Thread.currentThread().getName() + " - " + _trigger.getName());

        Server.waitForStartup();
    }

    public void runTarget() {
        getThreadPool().runTarget(this);
    }

    public void run() {
        JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Listener for trigger " + _trigger.getName() + " is starting. Status: " + getStatus());
        try {
            synchronized (_startStopLock) {
                // If status is already STOPPING, or STOPPED by a stop that came before this ran,
                // init is skipped; the finally block still reports completion to the pool.
                if (_status.equals(Status.STOPPING) || _status.equals(Status.STOPPED)) {
                    JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Listener for trigger " + _trigger.getName() + " is not starting because a stop request was already issued.");
                    return;
                }
                setStatus(Status.STARTING);
                JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Listener for trigger " + _trigger.getName() + " is initializing.");
                init();
                setStatus(Status.RUNNING);
            }
            JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Listener for trigger " + _trigger.getName() + " is processing. Status = " + getStatus());
            processMessages();
            
        } catch (Throwable e) {
            // Any failure from init or processMessages lands here: status goes straight to
            // STOPPED, the error is recorded on the trigger and destroy is called, so the finally
            // block logs the debug message rather than the warning.
            setStatus(Status.STOPPED);
            _trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
            destroy();            
            JournalLogger.logError(CommonMessagingBundle.TRIGGER_STOPPING_BC_ERROR, 173, new String[] {_trigger.getName(), e.toString()});
            Server.logError(e);
            
        } finally {
            if (_status.equals(Status.STOPPED)) {
                // This code is reached when listener has shut down for any reason.
                // If the listener was *not* stopped through a stop() request, we want to indicate that.
                JournalLogger.logDebugPlus(2, CommonMessagingBundle.LISTENER_STOPPING, 173, new String[] {_trigger.getName(), _status.toString()});
            } else {
                // Reached, for example, when processMessages returns while the status is still
                // RUNNING or PREPARING_TO_STOP, or when run returned early on STOPPING.
                JournalLogger.logWarning(CommonMessagingBundle.LISTENER_STOPPING, 173, new String[] {_trigger.getName(), _status.toString()});
            }

            // Notify the thread pool that this task is done
            if (_threadPool != null) {
                _threadPool.onComplete();
            }
        }
    }

    abstract protected void processMessages();

    /**
     * Status becomes SUSPENDED whatever it was before, and the latch is reset so it stays closed
     * until resume or stop posts it again.
     */
    public void suspend() {
        synchronized (_startStopLock) {
            setStatus(Status.SUSPENDED);
            _suspendLatch.semReset();
        }
    }
    
    public void resume() {
        synchronized (_startStopLock) {
            // Only a SUSPENDED listener is resumed, so calling resume after a stop leaves STOPPING
            // or STOPPED untouched.
            if(_status.equals(Status.SUSPENDED)) {
                setStatus(Status.RUNNING);
                _suspendLatch.semPost();                
            }
        }
    }
    
    public void prepareToStop() {
        // Only a RUNNING listener moves to PREPARING_TO_STOP; every other status is left as it is.
        if (_status.equals(Status.RUNNING)) {
            setStatus(Status.PREPARING_TO_STOP);
        }
    }
    
    public void stop(int msDisconnectDelay, boolean isAdminThread) {
        JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, "Stopping listener for trigger " + _trigger.getName() + ". Status = " + _status);
        
        synchronized(_startStopLock) {
            if(_status.equals(Status.STOPPED)) {
                // The thread/process has been completely stopped already.
                return;
            }
            
            // Convert the delay to seconds, limited to the range 1..30
            int disconnectDelay;
            // Example: 5500 ms gives 5 seconds, 45000 gives 30, and 0 or 500 give 1, so the wait
            // below always lasts between 1 and 30 one-second polls.
            if (msDisconnectDelay > 30000) {
                disconnectDelay = 30;
            } else if ( msDisconnectDelay < 1000) {
                disconnectDelay = 1;
            } else {
                disconnectDelay = msDisconnectDelay / 1000;
            }
            
            // With a one-second delay, or when nothing is processing, the status goes straight to
            // STOPPING without the 100 ms pause.
            if(disconnectDelay > 1 && isProcessing()) {
                // Give any processors a chance to finish by updating status without
                // posting to the suspendLatch.
                setStatus(Status.PREPARING_TO_STOP); 
                try { Thread.sleep(100); } catch (InterruptedException e) {}
            }
            
            setStatus(Status.STOPPING);
            
            // Post to the latch to release any wait on the suspend latch.
            _suspendLatch.semPost();
    
            // Polls isActive once a second; with a 5-second delay the listener waits at most about
            // 5 seconds, and an interrupt only cuts one poll short.
            for (int i = 0; isActive() && i < disconnectDelay; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            if (isActive()) {
                JournalLogger.logWarning(CommonMessagingBundle.FORCING_TRIGGER_TO_STOP, 173, _trigger.getName(), disconnectDelay);
            }
            // unsubscribe runs only for stops from an admin thread, while destroy and the final
            // STOPPED status follow on every path that gets past the early return.
            if(isAdminThread) {
                // Unsubscribe destinations.
                unsubscribe();
            }
            // Make the final call for implementation-specific cleanup
            destroy();
            setStatus(Status.STOPPED);
            JournalLogger.logInfo(CommonMessagingBundle.TRIGGER_STOPPED, 173, _trigger.getName());
        } // End of synchronized block
    }
     
    protected void stopAndReportError(Throwable e) {
        // A 0 delay is clamped to one second and passing false skips unsubscribe; the error is
        // then recorded on the trigger and the alias lists it as failed while running.
        stop(0, false);
        _trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
        getConnectionAlias().addFailedTrigger((_trigger.getName()), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_RUNNING);
    }
    
    protected abstract void destroy();
    protected abstract void unsubscribe();

    protected abstract ConnectionAlias getConnectionAlias();
    
    protected ConsumerThreadPool getThreadPool(){
        return _threadPool;
    }

    public int getActiveThreadCount() {
        // Returns 0 when the trigger has no TriggerControl.
        return _trigger.getTriggerControl() != null ? _trigger.getTriggerControl().getActive() : 0;
    }

    protected abstract boolean isActive();
    
    public abstract boolean isProcessing();
    
    public Status getStatus() {
        return _status;
    }

    public boolean isRunning() {
        return _status.equals(Status.RUNNING);
    }

    public boolean isStopped() {
        return _status.equals(Status.STOPPED);
    }

    public boolean isStoppedOrStopping() {
        // INIT also counts here, so a listener that was created but never run reports true.
        return _status.equals(Status.STOPPED) || _status.equals(Status.STOPPING) || _status.equals(Status.INIT);
    }

    private void setStatus(Status status) {
        JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, "Listener status changed from " + _status + " to " + status);
        _status = status;
    }
}
