/*
 * Returns the groups an authenticated user belongs to. execute needs only the id and token.
 * executeQuery connects, checks the token, and selects each eo_group row whose id appears in the
 * caller's user_group rows, building a list of id and name pairs. Errors become error-code
 * responses, and the connection is closed on every path once it has opened.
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

public class UserGroupListExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		RequestParameters requestParams = null;
		
		try {
			requestParams
			= Utils.jsonToWrapper(
					request, 
					JSONIdentifier.GENERAL_ID.getIdentifier(), 
					JSONIdentifier.GENERAL_TOKEN.getIdentifier()
					);
		} catch (RequiredFieldNotFoundException e) {
			// Parsing failures return before any connection is opened.
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		} catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		return executeQuery(
				requestParams.getUserID(), 
				requestParams.getUserToken()	
				);
	}
	
	private String executeQuery(int userID, String token) {
		try {
			connect();
		} catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		JSONObject retValue = new JSONObject();
		
		try {
			
			// No group membership check is needed, since the query below is filtered by the
			// caller's own id that the token check has just accepted.
			if (!checkToken(userID, token)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			// The subquery reads the caller's user_group rows; IN returns each group once even if
			// a pair appeared twice.
			PreparedStatement getGroupList = conn.prepareStatement(
					"SELECT group_id, group_name FROM eo_group WHERE group_id IN (SELECT group_id FROM user_group WHERE user_id=?)"
					);
			getGroupList.setInt(1, userID);
			ResultSet getGroupListResult = getGroupList.executeQuery();
			
			JSONArray jsonArray = new JSONArray();
			JSONObject tmpObj;
			
			// Each row becomes one object holding the group's id and name under the GROUP_ID and
			// GROUP_NAME keys.
			while (getGroupListResult.next()) {
				tmpObj = new JSONObject();
				tmpObj.put(JSONIdentifier.GROUP_ID.getIdentifier(), getGroupListResult.getInt("group_id"));
				tmpObj.put(JSONIdentifier.GROUP_NAME.getIdentifier(), getGroupListResult.getString("group_name"));
				
				jsonArray.put(tmpObj);
			}
			
			// A user with no groups gets an empty list, not an error.
			retValue.put(JSONIdentifier.GROUP_LIST.getIdentifier(), jsonArray);
			
		} catch (SQLException e) {
			e.printStackTrace();
			return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		} catch (NameNotConfirmedException e) {
			return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
		} finally {
			disconnect();
		}
				
		return retValue.toString();
	}

}
