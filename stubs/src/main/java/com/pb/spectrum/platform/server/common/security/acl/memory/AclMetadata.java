/* Stands in for the platform's access control entry, which is not in this repo. */
package com.pb.spectrum.platform.server.common.security.acl.memory;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/** The permissions granted on one secured object by default. */
@NodeEntity(name = "acl_metadata")
public class AclMetadata implements Serializable {

    @Id
    private AclId id;
    private int mask;

    public AclMetadata(String name, String type, int mask) {
        this.id = new AclId(name, type);
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
