// Stand-in for the host platform's transactions: an open transaction, committed when closed unless
// it was marked for rollback. A rolled back transaction drops the tables that it made, as the host's
// database does.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final boolean owner;
    private final Set<String> tables;
    private boolean rollback;

    TXHandle() {
        connection = Store.connection();
        try {
            owner = connection.getAutoCommit();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        tables = owner ? Store.tables() : null;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback();
                if (owner) {
                    Store.dropTablesSince(tables);
                }
            } else if (owner) {
                connection.commit();
            }
            if (owner) {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
