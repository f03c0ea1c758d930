/* Stands in for the platform's access control entry, which is not in this repo. */
package com.pb.spectrum.platform.server.common.security.acl.memory;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/** Permissions on one secured object that take precedence over its AclMetadata. */
@NodeEntity(name = "acl_metadata_override")
public class AclMetadataOverride implements Serializable {

    @Id
    private AclId id;
    private int mask;

    public AclMetadataOverride(String name, String type, int mask) {
        this.id = new AclId(name, type);
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
