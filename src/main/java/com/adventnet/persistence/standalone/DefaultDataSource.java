/*
 * Adapts the connection pool to the javax.sql.DataSource interface. The constructor reuses a pool
 * that ConnectionPool.getInstance already returns, or builds one from the database parameters and
 * creates a TransactionAPI on it. Connections are then taken from that pool and handed out
 * wrapped. The static getTransactionAPI method exposes whichever TransactionAPI the most recent
 * construction stored.
 */
package com.adventnet.persistence.standalone;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.TransactionAPI;
import com.adventnet.nms.util.DBParamsParser;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The pool and TransactionAPI are static, so every instance shares the first pool created.
 */
public class DefaultDataSource implements DataSource {
    /**
     * Set by every constructor call, either to the existing pool or to a newly built one, so
     * getConnection on any instance reads a non-null pool.
     */
    private static ConnectionPool connPool = null;
    /**
     * Stays null until the first constructor call, which is why the static accessor below can
     * return null.
     */
    private static TransactionAPI tapi = null;
    private static Logger out = Logger.getLogger(DefaultDataSource.class.getName()); 

    public DefaultDataSource(DBParamsParser dbParamsParser)
    {
        out.entering("DefaultDataSource", "DBParamsParser constructor");
        // When a pool already exists, the given parameters are ignored and its TransactionAPI is
        // reused.
        connPool = ConnectionPool.getInstance();
        if(connPool == null)
        {
            out.log(Level.FINER,"Initializing the Connection Pool with DB params");
            String url = dbParamsParser.getURL();
            String userName = dbParamsParser.getUserName();
            String password = dbParamsParser.getPassword();
            String driverName = dbParamsParser.getDriverName();
            // The two counts are passed straight to the pool as its transactional and
            // non-transactional connection totals.
            int no_txn_conn = dbParamsParser.getNumberOfTransactionalConnections();
            int no_non_txn_conn = dbParamsParser.getNumberOfNonTransactionalConnections();
            // The password is masked in the log output.
            out.log(Level.FINER,"URL= {0} \n userName = {1} \n "+
								"password = {2} \n driverName = {3} \n "+
								"TXN Connections = {4} \nNon TXN Connections = {5} \n",
								new Object[]{url, userName, "********", driverName, new Integer(no_txn_conn), new Integer(no_non_txn_conn)});
            
            connPool =  new ConnectionPool(url,userName,password,driverName,true,no_txn_conn,no_non_txn_conn,null);
            // Only a newly built pool gets a fresh TransactionAPI; the else branch takes the
            // existing pool's own instance.
            tapi = TransactionAPI.createInstance(connPool);
        }
        else {
            tapi = connPool.getTransactionAPI();
        }

        out.exiting("DefaultDataSource", "DBParamsParser constructor");
    }

    public Connection getConnection()
    {
        // Reads the static pool, so every instance draws from the same connections.
        Connection conn = connPool.getConnection();
		out.log(Level.FINER,"Returning Connection {0} ",conn);
        // Callers get each pooled connection wrapped in a LogicalConnection, not the pooled object
        // itself.
        LogicalConnection lconn = new LogicalConnection(conn);

        return lconn;
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return null;
    }

    /**
     * Returns null until a DefaultDataSource has been constructed.
     */
    public static TransactionAPI getTransactionAPI()
    {
        return tapi;
    }

    public  PrintWriter getLogWriter() throws SQLException
    {
        return null;
    }

    public  void setLogWriter(PrintWriter writer) throws SQLException
    {
    }

    public  void setLoginTimeout(int seconds) throws SQLException
    {
    }

    public  int getLoginTimeout() throws SQLException
    {
        return -1;
    }

    /**
     * The parent logger is this class's own logger, the same one used for the FINER messages
     * above.
     */
    public Logger getParentLogger()
    {
        return out;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // For example, unwrap(DataSource.class) returns this object, while
        // unwrap(Connection.class) throws SQLException.
        if(iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw new SQLException("DefaultDataSource is not a " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }
}
