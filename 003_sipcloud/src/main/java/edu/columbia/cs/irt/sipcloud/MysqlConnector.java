/*
 * Keeps one JDBC connection, opened by connect with the Constants settings and dropped by close,
 * and adds or removes load balancer records through parameterized statements. Failures are printed
 * to stderr and reported as false instead of thrown.
 */
package edu.columbia.cs.irt.sipcloud;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * JDBC connection to the database of load balancer DNS records (sql/schema.sql), set by
 * Constants.dbUrl, dbUser and dbPassword.
 */
public class MysqlConnector
{
	/**
	 * null until connect succeeds and again after close; update refuses to run while it is null.
	 */
	private Connection connection = null;

	public boolean connect()
	{
		try {
			connection = DriverManager.getConnection(Constants.dbUrl, Constants.dbUser, Constants.dbPassword);
			return true;
		} catch (SQLException e) {
			System.err.println("Cannot connect to " + Constants.dbUrl + ": " + e.getMessage());
			return false;
		}
	}

	public void close()
	{
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		}
		// Cleared even when close fails, so a later update reports not connected.
		connection = null;
	}

	public boolean insertLBrecord(String name, String address, String port)
	{
		return update("INSERT INTO lb_records (name, address, port) VALUES (?, ?, ?)", name, address, port);
	}

	public boolean deleteLBrecord(String name)
	{
		return update("DELETE FROM lb_records WHERE name = ?", name);
	}

	/**
	 * True when the statement changed a row.
	 */
	private boolean update(String sql, String... values)
	{
		if (connection == null) {
			System.err.println("Not connected to " + Constants.dbUrl);
			return false;
		}
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			// JDBC parameters count from 1, so values[0] binds the first ?.
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			// Deleting a name with no row changes 0 rows and so returns false.
			return statement.executeUpdate() > 0;
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}
}
