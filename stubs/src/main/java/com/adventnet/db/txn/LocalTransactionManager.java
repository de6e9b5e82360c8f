// Stand-in for the container's transaction manager (JTA) that the framework's DataAccess runs in: one JDBC transaction per thread.
package com.adventnet.db.txn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Between begin and commit (or rollback) every connection that dataSource(..) hands to the thread is the one JDBC
 * connection of the transaction: its own commit, rollback, setAutoCommit and close are left to the transaction, which
 * commits or rolls back the work of all of them together. Outside a transaction the connections are the plain ones.
 * The timeout is not enforced.
 */
public class LocalTransactionManager implements TransactionManager {

    private static final Set<String> DEFERRED = Set.of("commit", "rollback", "setAutoCommit", "close");
    private final DataSource target;
    private final ThreadLocal<Connection> current = new ThreadLocal<>();

    public LocalTransactionManager(DataSource target) {
        this.target = target;
    }

    /** The data source whose connections join the thread's transaction. */
    public DataSource dataSource() {
        return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataSource.class}, (proxy, method, args) -> {
            if (method.getName().equals("getConnection") && current.get() != null) {
                return joined(current.get());
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static Connection joined(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if (DEFERRED.contains(method.getName())) {
                return null;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("A transaction is running on this thread");
        }
        try {
            Connection connection = target.getConnection();
            connection.setAutoCommit(false);
            current.set(connection);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
        end(true);
    }

    public void rollback() throws SecurityException, SystemException {
        end(false);
    }

    private void end(boolean commit) throws SystemException {
        Connection connection = current.get();
        if (connection == null) {
            throw new IllegalStateException("No transaction is running on this thread");
        }
        current.remove();
        try (Connection c = connection) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    public int getStatus() {
        return current.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
    }

    public void setTransactionTimeout(int seconds) {
    }

    public Transaction getTransaction() {
        throw new UnsupportedOperationException("Transactions are not handed out");
    }

    public void resume(Transaction transaction) {
        throw new UnsupportedOperationException("Transactions are not suspended");
    }

    public Transaction suspend() {
        throw new UnsupportedOperationException("Transactions are not suspended");
    }

    public void setRollbackOnly() {
        throw new UnsupportedOperationException("Use rollback");
    }
}
