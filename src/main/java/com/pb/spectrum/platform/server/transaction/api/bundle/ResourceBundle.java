package com.pb.spectrum.platform.server.transaction.api.bundle;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Files of a given type that a job left behind, by location name.
 */
@NodeEntity(name = "ResourceBundle")
public class ResourceBundle implements Serializable {

    @Id
    private String id;
    private String jobId;
    private String type;
    private Map<String, String> urlMap = new HashMap<>();

    public ResourceBundle(String id, String jobId, String type) {
        this.id = id;
        this.jobId = jobId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * @return the file URL of each location name; registering the bundle rewrites the URLs in place
     */
    public Map<String, String> getUrlMap() {
        return urlMap;
    }
}
