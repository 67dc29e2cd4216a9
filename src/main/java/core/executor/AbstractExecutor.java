package core.executor;

import core.exception.DatabaseConnectionException;
import core.exception.NameNotConfirmedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of every executor: one executor serves one request, opening its own connection to the
 * database with connect() and closing it with disconnect().
 * 
 * The database is set by the Java system properties db.url, db.user and db.password; their
 * defaults are the ones created by scripts/start-services.sh on this machine.
 */
public abstract class AbstractExecutor {
	/**
	 * These are read once when the class loads, so setting the properties later has no effect.
	 */
	private static final String DB_URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/eventplanner");
	private static final String DB_USER = System.getProperty("db.user", "eventplanner");
	private static final String DB_PASSWORD = System.getProperty("db.password", "eventplanner");
	
	protected Connection conn;
	
	/**
	 * Execute the request and return the JSON reply for the client.
	 * 
	 * @param request the JSON object sent by the client, null if the body was empty.
	 * @return String the JSON reply.
	 */
	public abstract String execute(String request);
	
	/**
	 * Open the connection to the database.
	 */
	protected void connect() throws DatabaseConnectionException {
		try {
			// Inside the web app DriverManager does not always see the driver by itself.
			Class.forName("org.mariadb.jdbc.Driver");
			conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
		}
		catch (ClassNotFoundException | SQLException e) {
			e.printStackTrace();
			// The cause is only printed, not attached, so callers see just the generic message.
			throw new DatabaseConnectionException();
		}
	}
	
	/**
	 * Close the connection to the database.
	 */
	protected void disconnect() {
		try {
			// conn is still null if connect was never called or failed, so disconnect may run in a
			// finally block either way.
			if(conn != null) {
				conn.close();
			}
		}
		catch (SQLException e) {
			// A failed close is only logged, never thrown.
			e.printStackTrace();
		}
	}
	
	/**
	 * Check if the user holds the token.
	 * 
	 * @return false if the user with this id does not hold this token, true otherwise.
	 * @throws NameNotConfirmedException if the token is right but the user has not confirmed a name.
	 */
	protected boolean checkToken(int userID, String token) throws SQLException, NameNotConfirmedException {
		PreparedStatement checkQuery = conn.prepareStatement(
				"SELECT name_confirmed FROM base_user WHERE id=? AND token=?");
		checkQuery.setInt(1, userID);
		checkQuery.setString(2, token);
		ResultSet checkQueryResult = checkQuery.executeQuery();
		
		// No row means a wrong id, a wrong token or both, and the caller cannot tell which.
		if(!checkQueryResult.next()) {
			return false;
		}
		// The token is matched first, so an unconfirmed user with a wrong token gets false, not
		// the exception.
		if(!checkQueryResult.getBoolean("name_confirmed")) {
			throw new NameNotConfirmedException();
		}
		
		return true;
	}
	
	/**
	 * Check if the user is registered to the event.
	 */
	protected boolean checkUserEventAssociation(int userID, int eventID) throws SQLException {
		PreparedStatement checkQuery = conn.prepareStatement(
				"SELECT 1 FROM user_event WHERE user_id=? AND event_id=?");
		checkQuery.setInt(1, userID);
		checkQuery.setInt(2, eventID);
		
		// True when at least one row matches.
		return checkQuery.executeQuery().next();
	}
	
	/**
	 * Check if the user is registered to the group.
	 */
	protected boolean checkUserGroupAssociation(int userID, int groupID) throws SQLException {
		PreparedStatement checkQuery = conn.prepareStatement(
				"SELECT 1 FROM user_group WHERE user_id=? AND group_id=?");
		checkQuery.setInt(1, userID);
		checkQuery.setInt(2, groupID);
		
		return checkQuery.executeQuery().next();
	}
	
	/**
	 * Write the timestamp into the given column of the user's cache row.
	 * 
	 * @param column name of a column of user_cache, given by the executors and never by the client.
	 */
	protected void updateUserCache(int userID, long timestamp, String column) throws SQLException {
		PreparedStatement updateQuery = conn.prepareStatement(
				"UPDATE user_cache SET " + column + "=? WHERE user_id=?");
		updateQuery.setLong(1, timestamp);
		updateQuery.setInt(2, userID);
		// With no user_cache row for the user, nothing changes and no error is raised.
		updateQuery.executeUpdate();
	}
	
	/**
	 * Store the new token of the user.
	 */
	protected void updateToken(int userID, String token) throws SQLException {
		PreparedStatement updateQuery = conn.prepareStatement(
				"UPDATE base_user SET token=? WHERE id=?");
		updateQuery.setString(1, token);
		updateQuery.setInt(2, userID);
		updateQuery.executeUpdate();
	}
}
