// Stand-in for the management framework's JDBC connection pool (com.adventnet.management.transaction.ConnectionPool):
// a pool of real JDBC connections (Apache Commons DBCP). A connection handed out goes back to the pool when closed.
package com.adventnet.management.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

public class ConnectionPool {

    private static ConnectionPool instance;

    private final BasicDataSource pool = new BasicDataSource();
    TransactionAPI transactionAPI;

    /**
     * Makes the pool and makes it the instance. It holds at most txnConnections + nonTxnConnections connections;
     * autoCommit is the auto-commit mode each connection has when handed out; connectionProperties are not used (the
     * caller gives none).
     */
    public ConnectionPool(String url, String userName, String password, String driverName, boolean autoCommit,
            int txnConnections, int nonTxnConnections, Properties connectionProperties) {
        pool.setUrl(url);
        pool.setUsername(userName);
        pool.setPassword(password);
        pool.setDriverClassName(driverName);
        pool.setDefaultAutoCommit(autoCommit);
        pool.setMaxTotal(txnConnections + nonTxnConnections);
        instance = this;
    }

    /** The pool made last; null before one is made. */
    public static ConnectionPool getInstance() {
        return instance;
    }

    /** A connection of the pool; waits while all are in use. A database error is an IllegalStateException. */
    public Connection getConnection() {
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot get a connection from the pool: " + e.getMessage(), e);
        }
    }

    public TransactionAPI getTransactionAPI() {
        return transactionAPI;
    }
}
