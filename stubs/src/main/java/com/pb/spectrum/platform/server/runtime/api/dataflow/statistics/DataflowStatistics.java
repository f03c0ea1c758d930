/* Stands in for the platform's dataflow statistics, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

public class DataflowStatistics {
}
