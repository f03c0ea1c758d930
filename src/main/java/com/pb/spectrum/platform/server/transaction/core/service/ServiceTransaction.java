/*
 * Persistent node entity, stored under the name ServiceTransaction, whose only state is its
 * identifier.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name = "ServiceTransaction")
public class ServiceTransaction implements Serializable {

    @Id
    private String id;
}
