/* Stands in for the platform's persistence API, which is not in this repo. */
package com.pb.spectrum.api.persistence;

import java.util.List;

public interface ResultSet<T> extends Iterable<T> {

    List<T> asList();
}
