// Stand-in for the platform's database access: the given SQL runs on an embedded H2 database built from schema.sql.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.Store;

/**
 * Route and algorithm key are ignored. The schema script runs on the first connect after start or
 * reset. release closes a connection only when it is not the thread's transaction connection, and
 * a query copies all rows into memory before returning.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:am;DB_CLOSE_DELAY=-1";
    private static boolean ready;

    /** Empties the database: the schema is built again on the next connection. */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        ready = false;
    }

    /** A connection: the open transaction's, or a new one that commits by itself. */
    public static synchronized Connection connect() throws SQLException {
        if (!ready) {
            try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
                 InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql")) {
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SQLException(e);
            }
            ready = true;
        }
        Connection tx = TX.current();
        return tx != null ? tx : DriverManager.getConnection(URL);
    }

    private static void release(Connection c) throws SQLException {
        if (c != TX.current()) {
            c.close();
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try {
            Connection c = connect();
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.add(new Row(row));
                    }
                }
            } finally {
                release(c);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try {
            Connection c = connect();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } finally {
                release(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
