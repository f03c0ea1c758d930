/*
 * Contract for storing and querying execution history items. Events create and advance an item,
 * and the other calls attach comments, a parent, resource bundles and reports, or read, list,
 * count, clean up and remove items. Every operation declares HistoryTransactionException for
 * failure.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface HistoryTransactionProvider {

    /**
     * Applies one event to the item it names and returns that item as updated.
     */
    ExecutionHistoryItem handleHistoryEvent(HistoryEvent historyEvent) throws HistoryTransactionException;

    void addComment(String itemId, String comment) throws HistoryTransactionException;

    /**
     * Links the item under the given parent item; removeParent clears that link again.
     */
    void addParent(String itemId, String parentId) throws HistoryTransactionException;

    void removeParent(String itemId) throws HistoryTransactionException;

    void addResourceBundles(String itemId, Collection<ResourceBundle> bundles) throws HistoryTransactionException;

    ExecutionHistoryItem getHistoryItem(String itemId) throws HistoryTransactionException;

    void addHistoryItemReport(String itemId, ReportDescriptor reportDescriptor) throws HistoryTransactionException;

    /**
     * Counts the items that match the aggregate query instead of loading them.
     */
    long getTotal(AggregateSelect select) throws HistoryTransactionException;

    void removeHistoryItem(String itemId) throws HistoryTransactionException;

    /**
     * Marks the unfinished items of the given type run by the given agent as failed.
     * @return the ids of those items
     */
    List<String> cleanupUncompletedHistoryItem(String type, String agentRuntimeId) throws HistoryTransactionException;

    /**
     * Returns a Set, so the results carry no guaranteed order.
     */
    Set<ExecutionHistoryItem> listHistoryItems(Select select) throws HistoryTransactionException;
}
