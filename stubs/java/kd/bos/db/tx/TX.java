// Stand-in for the platform's transaction manager: one transaction per thread on the embedded database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public static Connection current() {
        return CURRENT.get();
    }

    /** Joins the open transaction, or starts one. */
    public static TXHandle required() {
        if (CURRENT.get() != null) {
            return new TXHandle(null);
        }
        try {
            Connection c = DB.connect();
            c.setAutoCommit(false);
            CURRENT.set(c);
            return new TXHandle(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void end(Connection c, boolean rollback) {
        CURRENT.remove();
        try (c) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
