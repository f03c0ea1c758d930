/* Stands in for the platform's persistence API, which is not in this repo. */
package com.pb.spectrum.api.persistence;

public interface Query<T> extends AutoCloseable {

    ResultSet<T> execute();

    @Override
    void close();
}
