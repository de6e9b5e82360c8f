package com.adventnet.persistence.standalone;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A pooled connection as DefaultDataSource hands it out: every call goes to the pooled connection, and closing it
 * gives the pooled connection back to the pool.
 */
public class LogicalConnection extends DelegatingConnection<Connection> {

    public LogicalConnection(Connection pooledConnection) {
        super(pooledConnection);
    }
}
