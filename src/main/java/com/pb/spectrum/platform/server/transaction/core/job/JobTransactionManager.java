/*
 * Declares the job transaction contract for the core layer, adding nothing to the API provider.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

public interface JobTransactionManager extends JobTransactionProvider {
}
