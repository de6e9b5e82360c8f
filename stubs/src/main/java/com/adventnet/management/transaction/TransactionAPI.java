// Stand-in for the management framework's transaction API (com.adventnet.management.transaction.TransactionAPI):
// the one made for a connection pool, which the pool hands on.
package com.adventnet.management.transaction;

public class TransactionAPI {

    /** Makes the pool's transaction API. */
    public static TransactionAPI createInstance(ConnectionPool connectionPool) {
        TransactionAPI api = new TransactionAPI();
        connectionPool.transactionAPI = api;
        return api;
    }
}
