/*
 * Adds users, named by username, to a group the caller already belongs to. execute parses the id,
 * token, group id and a username list. executeQuery connects and checks the token and the caller's
 * membership, then looks up each username's id and inserts a user_group row for it. The response
 * carries only the success code; unknown usernames are skipped without error.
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
import java.util.List;

import org.json.JSONObject;

public class JoinGroupExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		RequestParameters requestParams = null;
		
		try {
			requestParams
			= Utils.jsonToWrapper(
					request, 
					JSONIdentifier.GENERAL_ID.getIdentifier(), 
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.GROUP_ID.getIdentifier(),
					JSONIdentifier.USERNAME_LIST.getIdentifier()
					);
		} catch (RequiredFieldNotFoundException e) {
			// Parsing failures return before any connection is opened.
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		} catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		return executeQuery(
				requestParams.getUserID(), 
				requestParams.getUserToken(), 
				requestParams.getGroupID(),
				requestParams.getUsernameList()
				);
	}

	private String executeQuery(int userID, String userToken, int groupID, List<String> usernameList) {
		try {
			connect();
		} catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		JSONObject retValue = new JSONObject();
		
		try {
			
			if (!checkToken(userID, userToken)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
		
			// Only a caller associated with the group gets past this check, so no insert happens
			// for outsiders.
			if (!checkUserGroupAssociation(userID, groupID)) {
				return Utils.buildErrorResponse(ErrorCode.NO_SUCH_USER_GROUP_ASSOCIATION.getCode());
			}
			
			// An empty list inserts nothing and still yields the success response.
			for (String username : usernameList) {	
				
				// stores the looked-up id in the session variable @username_id for the insert below
				PreparedStatement getUsernameID = conn.prepareStatement(
						"SELECT @username_id:=id AS id FROM base_user WHERE username=?"
						);
				getUsernameID.setString(1, username);
				ResultSet getUsernameIDResult = getUsernameID.executeQuery();
				
				// A missing username leaves next() false and is skipped, and so is the caller's
				// own username. The && short-circuit keeps getInt from running on an empty result.
				if (getUsernameIDResult.next() && userID != getUsernameIDResult.getInt("id")) {
					
					// @username_id lives in the MySQL session, so this insert must use the same
					// conn as the lookup just above. If the pair hits a unique key, ON DUPLICATE
					// KEY UPDATE rewrites the same user_id instead of failing the request.
					PreparedStatement insertUserGroupAssociation = conn.prepareStatement(
							"INSERT INTO user_group (user_id, group_id) VALUES (@username_id, ?) ON DUPLICATE KEY UPDATE user_id=@username_id"
							);
					insertUserGroupAssociation.setInt(1, groupID);
					insertUserGroupAssociation.executeUpdate();
				}
			}			
			
		} catch (SQLException e) {
			// An SQL error at any username ends the loop and returns SERVER_SQL_EXCEPTION instead
			// of the success code.
			e.printStackTrace();
			return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		} catch (NameNotConfirmedException e) {
			return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
		} finally {
			disconnect();
		}
				
		// Reached only when the try finished without returning; by now the connection is already
		// closed.
		retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
		return retValue.toString();
	}

}
