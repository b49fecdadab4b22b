// Stand-in for the wiki server's API.
package com.atlassian.sal.api.transaction;

/** Work to run inside a transaction. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
