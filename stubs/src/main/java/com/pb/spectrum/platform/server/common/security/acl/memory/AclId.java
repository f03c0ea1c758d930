/* Stands in for the platform's access control entry id, which is not in this repo. */
package com.pb.spectrum.platform.server.common.security.acl.memory;

import java.io.Serializable;
import java.util.Objects;

/** Identifies an access control entry: the name of the secured object and its type. */
public class AclId implements Serializable {

    private final String id;
    private final String type;

    public AclId(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AclId)) {
            return false;
        }
        AclId that = (AclId) other;
        return Objects.equals(id, that.id) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
