/*
 * Stored node that names an agent runtime. The name is its @Id key, set at construction, and there
 * is no setter.
 */
package com.pb.spectrum.platform.server.transaction.api.history.items;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name = "AgentItem")
public class AgentItem implements Serializable {

    @Id
    private String name;

    public AgentItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
