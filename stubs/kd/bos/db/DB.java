// Stand-in for the host platform: raw SQL on an in-memory H2 database; host tables are made here, the project tables from db/hrcs.sql
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public class DB {
    /** The schema of the host's own tables. */
    private static final String HOST_SCHEMA = "CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fmasterid VARCHAR(50) DEFAULT ' ', fbizappid VARCHAR(50));";
    private static Connection connection;

    private static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
                connection.createStatement().execute(HOST_SCHEMA);
                runScript("db/hrcs.sql");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and makes the schema anew. */
    public static synchronized void reset() {
        try {
            connection().createStatement().execute("DROP ALL OBJECTS");
            connection.createStatement().execute(HOST_SCHEMA);
            runScript("db/hrcs.sql");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runScript(String resource) throws SQLException {
        try (java.io.InputStream in = DB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                executeScript(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the statements of a script, split at semicolons that end a line. */
    public static void executeScript(String script) throws SQLException {
        for (String stmt : script.split(";\\s*(\\r?\\n|$)")) {
            if (!stmt.trim().isEmpty()) {
                connection().createStatement().execute(stmt);
            }
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    /**
     * The route argument is ignored in this stub, and every overload here runs on the one
     * in-memory H2 connection, whereas the platform sends the SQL to the database that the route
     * names.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static long genLongId(String table) {
        return host.Store.genId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = host.Store.genId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> cols = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= cols.size(); i++) {
                    row.put(cols.get(i - 1), rs.getObject(i));
                }
                rows.add(row);
            }
            return new host.RowSet(cols, rows);
        });
    }
}
