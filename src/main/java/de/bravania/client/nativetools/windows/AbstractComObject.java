/*
 * Wraps a JACOB Dispatch with guarded COM helpers for subclasses. Property reads, writes and
 * invokes first check isInstanceValid and rethrow JACOB's RuntimeExceptions as ComException.
 * invokeAndWait holds operationWaitObject, records a wait condition, makes the call, schedules a
 * 30 s timeout task and blocks. It wakes when notifyWaiter gets the matching condition string, or
 * when it gets a ComException, which is then rethrown; the timeout task supplies one.
 * setPropertyInDispatch writes a property, then polls it until the value reads back.
 */
package de.bravania.client.nativetools.windows;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import de.bravania.share.Utils;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractComObject {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractComObject.class);

    /**
     * Only builds output when trace logging is on, and skips StatusTextChange events. args must
     * not be null; an empty array logs "Event: name()".
     */
    protected static void logEvent(String event, Variant[] args) {
        if(LOG.isTraceEnabled()) {
            if("StatusTextChange".equals(event)) {
                return;
            }
            StringBuilder buf = new StringBuilder();
            buf.append("Event: ").append(event).append("(");
            // The first argument gets no separator, and each later one is preceded by ", ", so two
            // args give "Event: X(a, b)".
            boolean isSubsequentCall = false;
            for(int i = 0; i < args.length; i++) {
                if(isSubsequentCall) {
                    buf.append(", ");
                } else {
                    isSubsequentCall = true;
                }
                buf.append(args[i]);
            }
            buf.append(")");
            LOG.trace(buf.toString());
        }
    }

    /**
     * Monitor shared by invokeAndWait, both notifyWaiter overloads and the timeout task helpers.
     */
    private Object operationWaitObject = new Object();
    /**
     * Condition string that notifyWaiter(String) compares against to decide whether to wake the
     * waiting invokeAndWait.
     */
    private String operationWaitCondition = null;
    /**
     * Set by notifyWaiter(ComException); invokeAndWait rethrows it and resets it to null in its
     * finally block.
     */
    private ComException operationWaitAboarded = null;
    
    protected Dispatch thisDispatch;

    public AbstractComObject(Dispatch thisDispatch) {
        this.thisDispatch = thisDispatch;
    }

    public Dispatch getDispatch() {
        return thisDispatch;
    }

    /**
     * A null argument only wakes the waiters. A non-null one is stored first, so the woken
     * invokeAndWait throws it.
     */
    protected void notifyWaiter(ComException comException) {
        synchronized(operationWaitObject) {
            if(comException != null) {
                operationWaitAboarded = comException;
            }
            operationWaitObject.notifyAll();
        }
    }

    /**
     * waitCondition must not be null, since equals is called on it. Strings that differ from the
     * recorded condition are ignored.
     */
    protected void notifyWaiter(String waitCondition) {
        synchronized(operationWaitObject) {
            if(waitCondition.equals(operationWaitCondition)) {
                operationWaitObject.notifyAll();
            }
        }
    }

    public abstract boolean isInstanceValid();

    /**
     * Same pattern as every guarded helper here: fail fast if the instance is invalid, otherwise
     * wrap JACOB's runtime failures in ComException.
     */
    protected void setProperty(ActiveXComponent component, String propertyName, Variant propertyValue) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            component.setProperty(propertyName, propertyValue);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

    /**
     * Writes the value, then every 250 ms reads it back and compares getString with value. It
     * stops on a match or once 10000 ms have passed since start, which is about 40 reads. A match
     * on the third read returns after roughly 750 ms; no match ends in RuntimeException.
     */
    protected void setPropertyInDispatch(Dispatch dispatch, String propertyName, String value) throws RuntimeException, InterruptedException {
        LOG.trace("setPropertyInDispatch: Setze Property "+propertyName+" auf den Wert " + value.toString());
        long start = System.currentTimeMillis();
        Dispatch.put(dispatch, propertyName, value);
        boolean success = false;
        do {
            // Sleeping before the first read gives the COM server time to apply the put before it
            // is checked.
            Thread.sleep(250);
            Variant v = Dispatch.get(dispatch, propertyName);
            if(v!= null) {
                if(value.equals(v.getString())) {
                    LOG.trace("setPropertyInDispatch: Neuer Wert erfolgreich gesetzt");
                    success = true;
                } else {
                    LOG.trace("setPropertyInDispatch: Abfrage von "+propertyName+" ergab "+v.getString()+". Warte auf Neuversuch.");
                }
            } else {
                LOG.trace("setPropertyInDispatch: Abfrage der Property lieferte null");
            }
        } while (!success && (System.currentTimeMillis() - start < 10000));
        if(!success) {
            throw new RuntimeException("Die Property "+propertyName+" konnte nach Ablauf des Timeouts nicht gesetzt werden.");
        }
    }

    protected Variant invoke(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            // The one-element int array fills the argument-error parameter that this JACOB invoke
            // signature requires.
            return Dispatch.invoke(dispatchTarget, name, wFlags, oArg, new int[1]);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

    /**
     * Convenience overloads that all target thisDispatch, with no arguments or with Method as the
     * call type when none is given.
     */
    protected Variant invoke(String name, int wFlags, Object[] oArg) throws ComException {
        return invoke(thisDispatch, name, wFlags, oArg);
    }

    protected Variant invoke(String name, int wFlags) throws ComException {
        return invoke(thisDispatch, name, wFlags, new Object[] {});
    }

    protected Variant invokeMethod(String name) throws ComException {
        return invoke(thisDispatch, name, Dispatch.Method, new Object[] {});
    }

    protected Variant invokeMethod(String name, Object[] args) throws ComException {
        return invoke(thisDispatch, name, Dispatch.Method, args);
    }
    
    protected Variant invokeAndWait(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg, String waitCondition) throws ComException {
        // The invoke runs while the monitor is held, so an event thread calling notifyWaiter for
        // this condition blocks until wait() releases the monitor. A notification that arrives
        // during the call is therefore not lost.
        synchronized(operationWaitObject) {
            operationWaitCondition = waitCondition;
            Variant variant = invoke(dispatchTarget, name, wFlags, oArg);
            try {
                // The timeout is scheduled after invoke returns, so the 30000 ms limit covers only
                // the wait for the notification.
                installTimeoutTask(30000);
                operationWaitObject.wait();
                // A matching condition leaves this null and the call's Variant is returned. An
                // exception from notifyWaiter, or from the timeout task, ends the wait with that
                // exception.
                if(operationWaitAboarded != null) {
                    throw operationWaitAboarded; 
                }
            } catch(InterruptedException e) {
                throw new ComException(e);
            } finally {
                clearTimeoutTask();
                operationWaitAboarded = null;
            }
            return variant;
        }
    }

    protected Variant invokeAndWait(AbstractComObject dispatchTarget, String name, int wFlags, Object[] oArg, String waitCondition) throws ComException {
        return invokeAndWait(dispatchTarget.thisDispatch, name, wFlags, oArg, waitCondition);
    }

    /**
     * Replaces timeoutTask under the monitor and schedules it once on the shared timer from Utils.
     */
    private void installTimeoutTask(long timeout) {
        synchronized(operationWaitObject) {
            timeoutTask = new TimeoutTimerTask();
            Utils.getTimer().schedule(timeoutTask, timeout);
        }
    }
    
    private void clearTimeoutTask() {
        synchronized(operationWaitObject) {
            if(timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }

    /**
     * Inner class, so run can call notifyWaiter on the owning instance and wake its waiting
     * invokeAndWait.
     */
    class TimeoutTimerTask extends TimerTask {
        @Override
        public void run() {
            notifyWaiter(new ComException("Operation timed out"));
        }
    }

    /**
     * The task pending for the current invokeAndWait; null when none is scheduled.
     */
    private TimeoutTimerTask timeoutTask = null;

    /**
     * These getProperty overloads share the validity guard and exception wrapping and differ only
     * in how the target Dispatch is supplied.
     */
    protected Variant getProperty(ActiveXComponent component, String propertyName) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            return component.getProperty(propertyName);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

    protected Variant getProperty(AbstractComObject component, String propertyName) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            return Dispatch.get(component.getDispatch(), propertyName);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

    protected Variant getProperty(Dispatch component, String propertyName) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            return Dispatch.get(component, propertyName);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

    protected Variant getProperty(String propertyName) throws ComException {
        if(!isInstanceValid()) {
            throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
        }
        try {
            return Dispatch.get(thisDispatch, propertyName);
        } catch(RuntimeException e) {
            throw new ComException(e);
        }
    }

}
