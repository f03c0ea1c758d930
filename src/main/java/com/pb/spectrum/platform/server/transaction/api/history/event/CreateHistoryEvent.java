/*
 * Event that creates a history item, giving its flow type, name and agent runtime id.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;

public class CreateHistoryEvent extends HistoryEvent {

    private final FlowType type;
    private final String itemName;
    private final String agentRuntimeId;

    /**
     * The definition is not part of the history item; the callers store it as a snapshot.
     */
    public CreateHistoryEvent(String itemId, FlowType type, String itemName, String agentRuntimeId, String definitionXML) {
        // Creation carries no state or time, so both are passed as null, and getItemState and
        // getTimestamp return null for this event.
        super(itemId, null, null);
        this.type = type;
        this.itemName = itemName;
        this.agentRuntimeId = agentRuntimeId;
    }

    public FlowType getType() {
        return type;
    }

    public String getItemName() {
        return itemName;
    }

    public String getAgentRuntimeId() {
        return agentRuntimeId;
    }
}
