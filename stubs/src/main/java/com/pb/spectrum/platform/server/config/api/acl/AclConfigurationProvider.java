/* Stands in for the platform's access control configuration, which is not in this repo. */
package com.pb.spectrum.platform.server.config.api.acl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclId;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadata;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadataOverride;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps access control entries as AclMetadata entities, one per secured object name and type.
 * An AclMetadataOverride for the same name and type takes precedence.
 */
public class AclConfigurationProvider {

    private final Map<String, Integer> typeMasks = new ConcurrentHashMap<>();
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(AclMetadata.class);
        entityManager.registerEntity(AclMetadataOverride.class);
    }

    /** Sets the mask that new entries of the type are given. */
    public void registerType(String type, int mask, boolean flag) {
        typeMasks.put(type, mask);
    }

    public void createAce(String type, String name) {
        Integer mask = typeMasks.get(type);
        if (mask == null) {
            throw new IllegalArgumentException("ACL type not registered: " + type);
        }
        entityManager.persist(new AclMetadata(name, type, mask));
    }

    public void deleteAce(String type, String name) {
        entityManager.remove(AclMetadata.class, new AclId(name, type));
    }

    /** True when the entry for the name and type grants every bit of the mask; false when there is none. */
    public boolean hasPermission(String name, String type, int mask) {
        AclId id = new AclId(name, type);
        AclMetadataOverride override = entityManager.find(AclMetadataOverride.class, id);
        if (override != null) {
            return (override.getMask() & mask) == mask;
        }
        AclMetadata entry = entityManager.find(AclMetadata.class, id);
        return entry != null && (entry.getMask() & mask) == mask;
    }
}
