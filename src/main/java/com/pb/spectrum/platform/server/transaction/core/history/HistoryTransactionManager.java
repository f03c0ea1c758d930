/*
 * Declares the history transaction manager type, adding no methods beyond the provider interface
 * it extends.
 */
package com.pb.spectrum.platform.server.transaction.core.history;

import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;

public interface HistoryTransactionManager extends HistoryTransactionProvider {
}
