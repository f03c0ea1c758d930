/* Stands in for the platform's service response, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.List;

/** The records a service returned, or an error. */
public class ServiceResponse {

    private final List<DataMap> dataMaps = new ArrayList<>();
    private boolean error;

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public void addDataMap(DataMap dataMap) {
        dataMaps.add(dataMap);
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
