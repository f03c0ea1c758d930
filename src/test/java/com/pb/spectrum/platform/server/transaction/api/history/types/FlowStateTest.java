/*
 * Checks that FlowState.getValueOf accepts names in upper or lower case, that FlowState and
 * FlowType print as lowercase stored values, and that an unknown name throws
 * IllegalArgumentException instead of returning null.
 */
package com.pb.spectrum.platform.server.transaction.api.history.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stored values that the history queries name ("type.type", "status.state"). */
public class FlowStateTest {

    @Test
    public void statesAndTypesReadAndPrintAsTheirStoredValues() {
        assertEquals(FlowState.SUCCEEDED, FlowState.getValueOf("SUCCEEDED"));
        assertEquals(FlowState.CANCELED, FlowState.getValueOf("canceled"));
        assertEquals("paused", FlowState.PAUSED.toString());
        assertEquals("job", FlowType.JOB.toString());
        assertEquals("processflow", FlowType.PROCESS_FLOW.getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownStateIsRefused() {
        FlowState.getValueOf("finished");
    }
}
