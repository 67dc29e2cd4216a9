/*
 * Creates a group for an authenticated user. execute parses and checks the request JSON, then
 * executeQuery opens the connection inherited from AbstractExecutor and verifies the token. It
 * then inserts the group row, its group_cache row and the creator's membership, and answers with
 * the new id and name. Failures return an error-code response string instead of throwing.
 */
package core.executor.group;

import core.ErrorCode;
import core.JSONIdentifier;
import core.RequestParameters;
import core.Utils;
import core.exception.DatabaseConnectionException;
import core.exception.NameNotConfirmedException;
import core.exception.RequiredFieldNotFoundException;
import core.executor.AbstractExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONObject;

public class CreateGroupExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		RequestParameters requestParams = null;
		
		try {
			requestParams
			= Utils.jsonToWrapper(
					request, 
					JSONIdentifier.GENERAL_ID.getIdentifier(), 
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.GROUP_NAME.getIdentifier()
					);
		} catch (RequiredFieldNotFoundException e) {
			// RequiredFieldNotFoundException maps to MISSING_FIELD and ParseException to
			// BAD_REQUEST; either way no database connection is opened.
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		} catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		// The name is checked before connecting, so a rejected name costs no database work.
		if (!Utils.isGroupNameValid(requestParams.getGroupName())) {
			return Utils.buildErrorResponse(ErrorCode.EVENT_NAME_FORMAT_NOT_VALID.getCode());
		}
		
		return executeQuery(
				requestParams.getUserID(), 
				requestParams.getUserToken(), 
				requestParams.getGroupName()		
				);
	}
	
	private String executeQuery(int id, String token, String groupName) {
		try {
			// If connecting fails, return at once; the try with the finally that disconnects has
			// not been entered yet.
			connect();
		} catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		JSONObject retValue = new JSONObject();
		
		int groupID = 0;
		
		try {
			
			// The token is checked before any insert, so nothing is written for a failed check;
			// the early return still passes through finally.
			if (!checkToken(id, token)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			PreparedStatement insertGroupQuery = conn.prepareStatement(
					"INSERT INTO eo_group (group_name) VALUES (?)"
					);
			insertGroupQuery.setString(1, groupName);
			insertGroupQuery.executeUpdate();
			
			// MySQL scopes LAST_INSERT_ID to the connection, so this must run on the same conn
			// right after the eo_group insert to get that row's generated key.
			PreparedStatement getGroupIDQuery = conn.prepareStatement(
					"SELECT LAST_INSERT_ID() AS last_id"
					);
			ResultSet getGroupIDQueryResult = getGroupIDQuery.executeQuery();
			getGroupIDQueryResult.next();
			
			groupID = getGroupIDQueryResult.getInt("last_id");
			
			// The group_cache and user_group rows both use groupID, so they must come after the id
			// lookup.
			PreparedStatement newGroupCache = conn.prepareStatement("INSERT INTO group_cache (group_id) VALUES (?)");
			newGroupCache.setInt(1, groupID);
			newGroupCache.executeUpdate();
			
			// Linking the creator in user_group makes them the first member, so queries that read
			// user_group, such as the group list, include the new group.
			PreparedStatement insertUserGroupAssociation = conn.prepareStatement(
					"INSERT INTO user_group (user_id, group_id) VALUES (?, ?)"
					);
			insertUserGroupAssociation.setInt(1, id);
			insertUserGroupAssociation.setInt(2, groupID);
			insertUserGroupAssociation.executeUpdate();
			
			// The success body holds only the id and name, with no code field, unlike the join
			// response.
			retValue.put(JSONIdentifier.GROUP_ID.getIdentifier(), groupID);
			retValue.put(JSONIdentifier.GROUP_NAME.getIdentifier(), groupName);
			
		} catch (SQLException e) {
			e.printStackTrace();
			return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		} catch (NameNotConfirmedException e) {
			return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
		} finally {
			// Runs on every exit after a successful connect, including the early auth-failure
			// return.
			disconnect();
		}
				
		return retValue.toString();	
	}

}
