/*
 * Lists the members of a group for a caller who belongs to it. execute parses the id, token and
 * group id. executeQuery connects, checks the token, then checks that the caller is associated
 * with the group. It then reads each member's id, full name and username into a participants
 * array. Every outcome is returned as a JSON string, with errors as error-code responses.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		RequestParameters requestParams = null;
		
		try {
			requestParams
			= Utils.jsonToWrapper(
					request, 
					JSONIdentifier.GENERAL_ID.getIdentifier(), 
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.GROUP_ID.getIdentifier()
					);
		} catch (RequiredFieldNotFoundException e) {
			// Parsing failures return before connecting, so there is nothing to disconnect.
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		} catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		return executeQuery(
				requestParams.getUserID(), 
				requestParams.getUserToken(), 
				requestParams.getGroupID()	
				);
	}
	
	private String executeQuery(int userID, String token, int groupID) {
		try {
			connect();
		} catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		JSONObject retValue = new JSONObject();
		
		try {
			
			if (!checkToken(userID, token)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			// Membership is checked after authentication, so a valid user outside the group gets
			// NO_SUCH_USER_GROUP_ASSOCIATION and sees no member data.
			if (!checkUserGroupAssociation(userID, groupID)) {
				return Utils.buildErrorResponse(ErrorCode.NO_SUCH_USER_GROUP_ASSOCIATION.getCode());
			}
			
			// IN yields each base_user row at most once, even if user_group held the same pair
			// twice.
			PreparedStatement getMembersList = conn.prepareStatement(
					"SELECT id, first_name, last_name, username FROM base_user WHERE id IN (SELECT user_id FROM user_group WHERE group_id=?)"
					);
			getMembersList.setInt(1, groupID);
			ResultSet getMembersListResult = getMembersList.executeQuery();
			
			JSONArray jsonArray = new JSONArray();
			JSONObject tmpObj;
			
			while (getMembersListResult.next()) {
				tmpObj = new JSONObject();
				tmpObj.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getMembersListResult.getInt("id"));
				// The full name is first and last name joined by one space, e.g. "Ada" and
				// "Lovelace" give "Ada Lovelace".
				tmpObj.put(JSONIdentifier.FULL_NAME.getIdentifier(), getMembersListResult.getString("first_name") + " " + getMembersListResult.getString("last_name"));
				tmpObj.put(JSONIdentifier.USERNAME.getIdentifier(), getMembersListResult.getString("username"));
				
				jsonArray.put(tmpObj);
			}
			
			// A group with no matching users still yields an empty participants array rather than
			// an error.
			retValue.put(JSONIdentifier.PARTICIPANTS.getIdentifier(), jsonArray);
			
		} catch (SQLException e) {
			e.printStackTrace();
			return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		} catch (NameNotConfirmedException e) {
			// Raised by one of the two inherited checks and mapped to its own error code.
			return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
		} finally {
			// Closes the connection on every path after connect succeeded, including both early
			// check returns.
			disconnect();
		}
				
		return retValue.toString();
	}

}
