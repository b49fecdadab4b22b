// Stand-in for the wiki server's API.
package com.atlassian.sal.api.transaction;

/**
 * Runs callbacks as transactions. The stand-in keeps its data in memory, so a callback's work
 * needs no commit; one callback runs at a time.
 */
public class TransactionTemplate {

    public synchronized <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
