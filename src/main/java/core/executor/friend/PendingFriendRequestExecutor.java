/*
 * Lists the users who have sent the caller a friend request that is still pending. execute parses
 * the id and token, and executeQuery connects, authenticates with checkToken, selects from
 * base_user each user appearing as first_user in a friend_request row whose second_user is the
 * caller, and returns them as a JSON array. Parse, connection, auth and SQL failures each map to
 * their own error code.
 */
package core.executor.friend;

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

public class PendingFriendRequestExecutor extends AbstractExecutor  {

    @Override
    public String execute(String request) {
        RequestParameters requestParams = null;

        try {
            requestParams = Utils.jsonToWrapper(
                    request,
                    JSONIdentifier.GENERAL_ID.getIdentifier(),
                    JSONIdentifier.GENERAL_TOKEN.getIdentifier()
            );
        } catch (RequiredFieldNotFoundException e) {
            return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
        } catch (ParseException e) {
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
        }

        return executeQuery(requestParams.getUserID(), requestParams.getUserToken());
    }

    private String executeQuery(int userID, String token) {
        try {
            connect();
        } catch (DatabaseConnectionException e) {
            return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
        }

        JSONObject retValue = new JSONObject();

        try {
            // AUTH
            if (!checkToken(userID, token)) {
                return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
            }

            // Only the receiving side is matched, so requests the caller sent are not listed; for
            // caller 5 with rows (2,5) and (5,8) only user 2 is returned.
            PreparedStatement getPendingFriendList = conn.prepareStatement("SELECT id, first_name, last_name, username FROM base_user WHERE id IN (SELECT first_user FROM friend_request WHERE second_user=?)");
            getPendingFriendList.setInt(1, userID);
            ResultSet getPendingFriendListResult = getPendingFriendList.executeQuery();

            JSONArray jsonArray = new JSONArray();
            while (getPendingFriendListResult.next()) {
                JSONObject tmpObj = new JSONObject();
                tmpObj.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getPendingFriendListResult.getInt("id"));
                // First and last name are sent as separate fields rather than joined into one full
                // name.
                tmpObj.put(JSONIdentifier.FIRST_NAME.getIdentifier(), getPendingFriendListResult.getString("first_name"));
                tmpObj.put(JSONIdentifier.LAST_NAME.getIdentifier(), getPendingFriendListResult.getString("last_name"));
                tmpObj.put(JSONIdentifier.USERNAME.getIdentifier(), getPendingFriendListResult.getString("username"));
                jsonArray.put(tmpObj);
            }
            // With no pending requests the array is empty but still present under PENDING_FRIENDS.
            retValue.put(JSONIdentifier.PENDING_FRIENDS.getIdentifier(), jsonArray);

        } catch (SQLException e) {
            e.printStackTrace();
            return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
        } catch (NameNotConfirmedException e) {
            return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
        } finally {
            // The finally block closes the connection on every path after connect succeeded,
            // including the auth-failure return.
            disconnect();
        }

        return retValue.toString();
    }
}
