// Stand-in for the persistence framework's transaction manager (javax.transaction.TransactionManager).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * One database transaction per thread: begin takes a connection out of auto-commit, and while it
 * is open every connection the thread asks RelationalAPI for is that one (closing or committing it
 * does not end the transaction); commit or rollback ends it. No transaction is suspended or joined.
 */
public class TransactionManagerImpl implements TransactionManager {
    private static final TransactionManagerImpl INSTANCE = new TransactionManagerImpl();
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public static TransactionManagerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The connection of the thread's open transaction, or null. Its users work inside the
     * transaction: closing it, committing, rolling back or changing auto-commit is left to this manager.
     */
    public static Connection current() {
        Connection conn = CURRENT.get();
        return (conn == null) ? null : (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> OWN.contains(method.getName()) ? null : method.invoke(conn, args));
    }

    private static final java.util.Set<String> OWN = new java.util.HashSet<>(java.util.Arrays.asList("close", "commit", "rollback", "setAutoCommit"));

    public void begin() throws NotSupportedException, SystemException {
        if (CURRENT.get() != null) {
            throw new NotSupportedException("A transaction is open on this thread");
        }
        try {
            Connection conn = RelationalAPI.getInstance().getConnection();
            conn.setAutoCommit(false);
            CURRENT.set(conn);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        end(true);
    }

    public void rollback() throws SystemException {
        end(false);
    }

    private void end(boolean commit) throws SystemException {
        Connection conn = CURRENT.get();
        if (conn == null) {
            throw new IllegalStateException("No transaction is open on this thread");
        }
        CURRENT.remove();
        try (Connection c = conn) {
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
        return (CURRENT.get() == null) ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
    }

    public void setRollbackOnly() {
        throw new UnsupportedOperationException("No rollback-only transactions here");
    }

    /** Transactions here do not time out. */
    public void setTransactionTimeout(int seconds) {
    }

    public Transaction getTransaction() {
        return null;
    }

    public Transaction suspend() {
        throw new UnsupportedOperationException("No transaction is suspended here");
    }

    public void resume(Transaction transaction) throws InvalidTransactionException {
        throw new InvalidTransactionException("No transaction is suspended here");
    }
}
