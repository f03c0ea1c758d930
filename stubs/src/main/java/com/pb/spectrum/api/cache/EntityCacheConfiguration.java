/* Stands in for the platform's entity cache API, which is not in this repo. */
package com.pb.spectrum.api.cache;

public class EntityCacheConfiguration {
    private boolean writeThrough;

    public boolean isWriteThrough() {
        return writeThrough;
    }

    public void setWriteThrough(boolean writeThrough) {
        this.writeThrough = writeThrough;
    }
}
