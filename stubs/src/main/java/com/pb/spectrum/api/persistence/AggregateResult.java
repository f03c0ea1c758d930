/* Stands in for the platform's persistence API, which is not in this repo. */
package com.pb.spectrum.api.persistence;

import java.util.HashMap;

/** One row of an aggregate query: the aggregate's name to its value. */
public class AggregateResult extends HashMap<String, Object> {
}
