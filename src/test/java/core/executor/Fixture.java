package core.executor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Rows that the tests need before a request, written straight into the database that the
 * executors use (the defaults of AbstractExecutor).
 */
public class Fixture {
	public final int id;
	public final String token;
	public final String username;
	
	private Fixture(int id, String token, String username) {
		this.id = id;
		this.token = token;
		this.username = username;
	}
	
	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(
				System.getProperty("db.url", "jdbc:mariadb://localhost:3306/eventplanner"),
				System.getProperty("db.user", "eventplanner"),
				System.getProperty("db.password", "eventplanner"));
	}
	
	/** A new user with a token and, when confirmed, a unique username and the name "Test User". */
	public static Fixture user(boolean confirmed) throws SQLException {
		// A random UUID keeps rows of repeated runs apart; the first 20 of its 36 characters are
		// kept.
		String token = UUID.randomUUID().toString().substring(0, 20);
		// Unconfirmed users get a null username.
		String username = confirmed ? "u" + UUID.randomUUID().toString().substring(0, 20) : null;
		int id = sql("INSERT INTO base_user (token, first_name, last_name, username, name_confirmed) "
				+ "VALUES (?, 'Test', 'User', ?, ?)", token, username, confirmed);
		// Each user also needs its user_cache row; creating an event stamps event_list_last_update
		// there.
		sql("INSERT INTO user_cache (user_id) VALUES (?)", id);
		return new Fixture(id, token, username);
	}
	
	/** The JSON request with this user's id and token. */
	public JSONObject request() {
		return new JSONObject().put("id", id).put("token", token);
	}
	
	/** Run one SQL statement with the given values; returns the id that it inserted, if any. */
	public static int sql(String statement, Object... values) throws SQLException {
		// LAST_INSERT_ID is kept per connection, so it must be read on the same connection as the
		// statement.
		try (Connection conn = connect()) {
			PreparedStatement query = conn.prepareStatement(statement);
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1.
				query.setObject(i + 1, values[i]);
			}
			query.execute();
			// For a statement that inserted nothing this is the connection's last id, 0 on a fresh
			// connection.
			ResultSet lastID = conn.prepareStatement("SELECT LAST_INSERT_ID()").executeQuery();
			lastID.next();
			return lastID.getInt(1);
		}
	}
}
