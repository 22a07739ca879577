/*
 * Contract for a messaging trigger that the consumer classes drive. TriggerConfiguration
 * registers, starts and stops triggers by name and alias, and Listener records failures through
 * setLastError. ExecutionTask uses getName, getTriggerControl, getExecuteUser and getServerSession
 * while running a message. The nested enums give display text through toString.
 */
package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public interface Trigger {

    public static enum FailureType {
        // indicate the trigger fails on a run time error
        RUNTIME_ERROR("Trigger Failure"),
        // indicate the trigger fails due to an alias failure
        ALIAS_ERROR("Connection Alias Error"),
        /**
         * INVALID has no display text, so its toString returns null.
         */
        INVALID;

        String display = null;
        
        FailureType(){
        }
        FailureType(String value){
            display = value;
        }
        
        public String toString() {
            return display;
        }
    }
    
    /**
     * State values print their display text, not the constant name.
     */
    enum State {
        ENABLED("Enabled"),
        SUSPENDED("Suspended"),
        DISABLED("Disabled");
        
        private String displayName;
        
        State(String display){
            displayName = display;
        }
        
        public String toString() {
            return displayName;
        }
    }
    
    public String getName();

    public String getAliasName();

    public void startTrigger() throws Exception;

    public void prepareToStopTrigger();

    /**
     * TriggerConfiguration passes true when it stops triggers because their connection alias is
     * stopping.
     */
    public void stopTrigger(boolean fromConnectionAlias);

    public boolean isEnabled();

    public boolean isRunning();

    public IData getAsData();

    public IData getAsData(boolean includeStatus);

    public void setLastError(Throwable t, FailureType error);

    public void processMessage(MessageWrapper messageWrapper) throws Exception;

    public String getExecuteUser();

    public Session getServerSession();

    public void destroy();

    public boolean isSuspended();

    public void suspend();
    
    public void enable() throws Exception;
    
    public void disable() throws Exception;
    
    public Listener.Status getStatus();
    
    public boolean register();
    
    public NSName getService();
    
    public TriggerControl getTriggerControl();
    
    public IData getProtocolInfo();
    
    public String getProtocolType();
    
    public void unsubscribe();
    
    public String[] getDestinations();
}
