/* Stands in for the platform's data map, which is not in this repo. */
package com.g1.dcg.stage;

import java.util.HashMap;

/** One record of a service response: field name to value. */
public class DataMap extends HashMap<String, Object> {
}
