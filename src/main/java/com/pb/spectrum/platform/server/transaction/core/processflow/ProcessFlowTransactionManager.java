package com.pb.spectrum.platform.server.transaction.core.processflow;

import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

/**
 * Platform-managed process flow transaction manager; clients should use
 * {@link ProcessFlowTransactionProvider}.
 */
public interface ProcessFlowTransactionManager extends ProcessFlowTransactionProvider{
}
