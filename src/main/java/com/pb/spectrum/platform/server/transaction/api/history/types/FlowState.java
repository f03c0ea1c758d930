/*
 * Lifecycle states of a run, each paired with the lowercase value that toString returns.
 */
package com.pb.spectrum.platform.server.transaction.api.history.types;

public enum FlowState {
    READY("ready"),
    RUNNING("running"),
    PAUSED("paused"),
    REPORTING("reporting"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELED("canceled");

    private final String value;

    FlowState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Matches a value or a constant name, ignoring case.
     * @throws IllegalArgumentException if no state matches
     */
    public static FlowState getValueOf(String state) {
        // Tests the value and the constant name in the same pass. For example, "Running" matches
        // RUNNING by its value, and "CANCELED" matches by name. A null argument never matches,
        // because equalsIgnoreCase(null) is false, so it ends in the exception.
        for (FlowState flowState : values()) {
            if (flowState.value.equalsIgnoreCase(state) || flowState.name().equalsIgnoreCase(state)) {
                return flowState;
            }
        }
        throw new IllegalArgumentException("Unknown flow state: " + state);
    }
}
