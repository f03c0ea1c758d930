/*
 * Stored node that names a user. The name is its @Id key, set at construction, and there is no
 * setter.
 */
package com.pb.spectrum.platform.server.transaction.api.history.items;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name = "UserItem")
public class UserItem implements Serializable {

    @Id
    private String name;

    public UserItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
