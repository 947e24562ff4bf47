package jp.co.velrotra.smartedge.smartedgecommon.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jp.co.velrotra.smartedge.smartedgecommon.Settings;

/**
 * Hands out JDBC connections to the PostgreSQL database named by the settings db.url, db.user and
 * db.password. Connections are in auto-commit mode, so an UPDATE is kept without a commit.
 */
public class SEDatabaseManager {

	private static final SEDatabaseManager INSTANCE = new SEDatabaseManager();

	public static SEDatabaseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param readOnly true for a read-only connection
	 * @return a new connection; the caller closes it
	 */
	public Connection getConnection(boolean readOnly) {
		try {
			Connection conn = DriverManager.getConnection(Settings.get("db.url", null),
					Settings.get("db.user", null), Settings.get("db.password", null));
			conn.setReadOnly(readOnly);
			return conn;
		} catch (SQLException e) {
			throw new IllegalStateException("database not reachable: " + e.getMessage(), e);
		}
	}
}
