// Stands in for the host search platform: a job's state and counters. The first end (or failure) wins.
package com.ixsadex.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobStatus {

    public enum State {
        RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION
    }

    private State state = State.RUNNING;
    private Throwable exception;
    private final Map<String, Number> counters = new LinkedHashMap<>();

    /** Ends the job in the given state, unless it has already ended. */
    public synchronized void end(State endState) {
        if (state == State.RUNNING) {
            state = endState;
        }
    }

    /** Ends the job as EXCEPTION, unless it has already ended. */
    public synchronized void failed(Throwable t) {
        if (state == State.RUNNING) {
            state = State.EXCEPTION;
            exception = t;
        }
    }

    public synchronized boolean isOneOf(State... states) {
        for (State s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setCounter(String name, Number value) {
        counters.put(name, value);
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized Throwable getException() {
        return exception;
    }

    public synchronized Map<String, Number> getCounters() {
        return new LinkedHashMap<>(counters);
    }
}
