/*
 * Keeps the registry of triggers by name and ties each trigger's lifecycle to its connection
 * alias. Registering the first trigger for an alias adds this object as an Observer of that alias,
 * and unregistering the last one removes it. update then starts the alias's triggers when the
 * alias reports RUNNING and stops them when it reports STOPPING. Lookups copy results out of the
 * map under triggerLock, so callers iterate over arrays rather than the live map. One
 * ConsumerThreadPool is created in the constructor and handed out through getThreadPool.
 */
package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * This class contains the list of registered triggers
 */
public class TriggerConfiguration implements Observer {
    /**
     * Keyed by trigger name; registering another trigger with the same name replaces the earlier
     * entry.
     */
    private HashMap<String, Trigger> triggerMap = new HashMap<String, Trigger>();
    /**
     * Guards triggerMap; hasConnectionAlias reads the map without taking it and relies on its
     * callers holding it.
     */
    private final Object triggerLock = new Object();

    private CommonMessagingSubsystem _cmSubsystem;

    private ConsumerThreadPool _threadPool;

    public TriggerConfiguration(CommonMessagingSubsystem cmSubsystem) {
        _cmSubsystem = cmSubsystem;

        int threadPoolThrottle = 100;
        _threadPool = ConsumerThreadPool.create(threadPoolThrottle);
    }

    public void registerTrigger(Trigger trigger) throws CommonMessagingException {
        if (trigger == null) {
            return;
        }
        synchronized (triggerLock) {
            JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, new String[] { "REGISTER TRIGGER: " + trigger.getName() });
            // Only the first trigger registered for an alias subscribes to it, so the alias
            // notifies this object once rather than once per trigger; the check runs before the
            // put, so the new trigger is not yet counted.
            if (!hasConnectionAlias(trigger.getAliasName())) {
                JournalLogger.logDebugPlus(4, CommonMessagingBundle.LOG_MSG, 173, new String[] { "ADD OBSERVER FOR TRIGGER: " + trigger.getName() + " ON ALIAS " + trigger.getAliasName() });
                try {
                    ConnectionAlias alias = _cmSubsystem.getRuntimeConfiguration().getConnectionAlias(trigger.getAliasName());
                    alias.addObserver(this);
                    alias.setTriggerDependency(true);
                } catch (CommonMessagingException ex) {
                    // A lookup failure is rethrown only if the alias does exist; for an alias that
                    // is not defined, the trigger is still added to the map without an observer.
                    if (_cmSubsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName())) {
                        throw ex;
                    }
                }
            }
            triggerMap.put(trigger.getName(), trigger);
        }
    }

    public void unregisterTrigger(Trigger trigger) throws CommonMessagingException {
        if (trigger == null) {
            return;
        }
        synchronized (triggerLock) {
            // Removing first means hasConnectionAlias below sees only the remaining triggers, so
            // the observer is dropped when the last trigger of the alias leaves.
            triggerMap.remove(trigger.getName());

            try {
                if (!hasConnectionAlias(trigger.getAliasName())) {
                    ConnectionAlias alias = _cmSubsystem.getRuntimeConfiguration().getConnectionAlias(trigger.getAliasName());
                    alias.deleteObserver(this);
                    alias.setTriggerDependency(false);
                }
            } catch (CommonMessagingException ex) {
                if (_cmSubsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName())) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Re-register (refresh) all of the associated triggers (non-running)
     * 
     * @param alias
     *            - ConnectionAlias to lookup associated triggers
     */
    public synchronized void reregisterAssociatedTriggers(ConnectionAlias alias) {
        // Non-running triggers of the alias get register called again in name order; the boolean
        // that register returns is ignored.
        if (alias == null) {
            return;
        }
        String aliasName = alias.getName();
        String[] trigList = getSortedTriggerNamesForAlias(aliasName);
        if (trigList != null && trigList.length > 0) {
            for (String trig : trigList) {
                Trigger t = getTrigger(trig);
                // only reregister non-running triggers.
                if (t != null && !t.isRunning()) {
                    t.register();
                }
            }
        }
    }

    public void deleteTrigger(Trigger trigger) {
        if (trigger == null) {
            return;
        }
        // The trigger is unsubscribed and destroyed before it leaves the registry; an unregister
        // failure is only logged, and by then the trigger has already been removed from the map.
        trigger.unsubscribe();
        trigger.destroy();
        try {
            unregisterTrigger(trigger);
        } catch (Exception ex) {
            JournalLogger.logError(CommonMessagingBundle.UNREGISTER_TRIGGER_FAILED, 173, new String[] { trigger.getName(), ex.toString() });
        }
    }

    public void update(Observable o, Object arg) {
        JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, new String[] { "UPDATE CALLED FOR " + ((ConnectionAlias) o).getName() + ", arg = " + arg });

        // Compared by reference against the ConnectionStatus constants; any other notification
        // argument is ignored.
        if (arg == ConnectionAlias.ConnectionStatus.RUNNING) {
            startTriggers((ConnectionAlias) o);
        } else if (arg == ConnectionAlias.ConnectionStatus.STOPPING) {
            stopTriggers((ConnectionAlias) o);
        }
    }

    public ConsumerThreadPool getThreadPool() {
        return _threadPool;
    }

    private void startTriggers(ConnectionAlias alias) {
        JournalLogger.logDebug(CommonMessagingBundle.STARTING_ALL_TRIGGERS, 173, alias.getName());

        Trigger[] triggers = getTriggers(alias.getName());

        if (triggers == null) {
            return;
        }

        for (Trigger trigger : triggers) {
            // Disabled or already running triggers are skipped; a start failure does not end the
            // loop, the trigger is logged and put on the alias's failed list instead.
            if (trigger.isEnabled() && !trigger.isRunning()) {
                try {
                    trigger.startTrigger();
                } catch (Exception ex) {
                    JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_START_TRIGGER, 173, trigger.getName(), ex);
                    // The failed trigger gets accounted here so that they can be restarted after the 
                    // connection alias is successfully restarted.
                    alias.addFailedTrigger(trigger.getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
                }
            }
        }
    }

    /**
     * This method restarts all the triggers if it has not already been restarted. It also keeps track of the 
     * failed triggers which are retried at a later stage
     * @param alias the connection alias
     * @param triggerNames list of the triggers that have failed
     * @return true if all the triggers have successfully started else false
     */
    public boolean startTriggers(ConnectionAlias alias, String[] triggerNames) {
        boolean totalSuccess = true;
        for (String triggerName : triggerNames) {
            Trigger trigger = getTrigger(triggerName);
            // Names that are unknown or belong to another alias are skipped and do not affect the
            // result.
            if (trigger != null && trigger.getAliasName().equals(alias.getName())) {
                try {
                    JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, "Connection alias " + alias.getName() + " is attempting to restart trigger " + trigger.getName() + ", trigger status = " + trigger.getStatus().name());
                    if (trigger.isEnabled()) {
                        if (!trigger.isRunning()) {
                            trigger.startTrigger();
                        }
                    }
                    // Reached also when the trigger is disabled or already running, so such names
                    // leave the failed list too. Only a throwing startTrigger keeps a name on the
                    // list and makes the method return false. For example, with names A and B
                    // where B's start throws, A is removed, B stays, and the result is false.
                    alias.removeFailedTrigger(triggerName);
                } catch (Exception ex) {
                    totalSuccess = false;
                    JournalLogger.logInfo(CommonMessagingBundle.LOG_MSG, 173, "trigger " + triggerName + " failed restart: " + ex);
                }
            }
        }
        return totalSuccess;
    }

    private void stopTriggers(ConnectionAlias alias) {
        JournalLogger.logInfo(CommonMessagingBundle.STOPPING_ALL_TRIGGERS, 173, alias.getName());

        Trigger[] triggers = getTriggers(alias.getName());

        if (triggers == null) {
            return;
        }

        // Two passes: every enabled trigger gets prepareToStopTrigger before any stopTrigger call
        // runs.
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                trigger.prepareToStopTrigger();
            }
        }

        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                trigger.stopTrigger(true);
            }
        }
    }

    public String[] getSortedTriggerNames() {
        synchronized (triggerLock) {
            // Returns an empty array, never null, when no triggers are registered; otherwise the
            // names are sorted in ascending lexicographic order.
            if (this.triggerMap.size() < 1) {
                return new String[0]; // no triggers
            }
            ArrayList<String> list = new ArrayList<String>();
            Set<Map.Entry<String, Trigger>> set = this.triggerMap.entrySet();
            Iterator<Map.Entry<String, Trigger>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Trigger> entry = iterator.next();
                // since the triggerMap is a HashMap the key is the name
                list.add(entry.getKey());
            }
            String[] triggerNames = new String[list.size()];
            list.toArray(triggerNames);
            Arrays.sort(triggerNames);
            return triggerNames;
        }
    }

    private String[] getSortedTriggerNamesForAlias(String aliasName) {
        // Null or empty alias names yield an empty array; matching uses equals on each trigger's
        // alias name.
        if (aliasName == null || aliasName.length() < 1) {
            return new String[0]; // do not return any triggers for a null alias
        }
        synchronized (triggerLock) {
            if (this.triggerMap.size() < 1) {
                return new String[0]; // no triggers
            }
            ArrayList<String> list = new ArrayList<String>();
            Set<Map.Entry<String, Trigger>> set = this.triggerMap.entrySet();
            Iterator<Map.Entry<String, Trigger>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Trigger> entry = iterator.next();
                String assocAliasName = entry.getValue().getAliasName();
                if (aliasName.equals(assocAliasName)) {
                    // since the triggerMap is a HashMap, the key is the name
                    list.add(entry.getKey());
                }
            }
            String[] triggerNames = new String[list.size()];
            list.toArray(triggerNames);
            Arrays.sort(triggerNames);
            return triggerNames;
        }
    }

    public Trigger[] getTriggers() {
        return getTriggers(null);
    }

    /**
     * Returns the list of triggers for a given alias or all triggers if no alias is specified.
     * 
     * @param aliasName Name of alias or <CODE>null</CODE> to return all triggers.
     * @return An array of Triggers for the specified alias or <CODE>null</CODE> if no triggers exist for the alias.
     */
    private Trigger[] getTriggers(String aliasName) {
        // Unlike the name lists, this returns null rather than an empty array, both for an empty
        // registry and when no trigger matches the alias, which is why startTriggers and
        // stopTriggers check for null.
        if (triggerMap == null || triggerMap.isEmpty()) {
            return null;
        } else {
            synchronized (triggerLock) {
                ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
                for (Iterator<String> it = triggerMap.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    Trigger trigger = triggerMap.get(key);
                    // A null aliasName matches every trigger, which is how getTriggers() returns
                    // all of them.
                    if (aliasName == null || aliasName.equals(trigger.getAliasName())) {
                        triggerList.add(trigger);
                    }
                }
                if (!triggerList.isEmpty()) {
                    Trigger[] triggerArray = new Trigger[triggerList.size()];
                    triggerList.toArray(triggerArray);
                    return triggerArray;
                } else {
                    return null;
                }
            }
        }
    }

    public Trigger getTrigger(String triggerName) {
        // Null or empty names, and an empty map, return null without taking the lock.
        if (triggerName == null || triggerName.length() < 1) {
            return null;
        }
        if (triggerMap == null || triggerMap.isEmpty()) {
            return null;
        } else {
            synchronized (triggerLock) {
                return triggerMap.get(triggerName);
            }
        }
    }

    /**
     * Checks to see if there are any triggers for the specified connection alias.
     * 
     * @param aliasName Name of connection alias.
     * @return True if a trigger exists for the specified connection alias.
     */
    private boolean hasConnectionAlias(String aliasName) {
        boolean hasTrigger = false;
        // Linear scan over all triggers that stops at the first match; registerTrigger and
        // unregisterTrigger call it while holding triggerLock.
        for (Iterator<Map.Entry<String, Trigger>> it = triggerMap.entrySet().iterator(); it.hasNext();) {
            Trigger trigger = it.next().getValue();
            if (aliasName.equals(trigger.getAliasName())) {
                hasTrigger = true;
                break;
            }
        }
        return hasTrigger;
    }

    public boolean doesTriggerExist(String triggerName) {
        // Null or empty names return false.
        if (triggerName == null || triggerName.length() < 1) {
            return false;
        }
        synchronized (triggerLock) {
            return this.triggerMap.containsKey(triggerName);
        }
    }
}
