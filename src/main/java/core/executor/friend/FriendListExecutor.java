/*
 * Returns the caller's confirmed friends as JSON. execute parses the request for the user id and
 * token, and executeQuery connects, authenticates with checkToken, then selects from base_user
 * everyone paired with the caller in confirmed_friend. Each stage that fails maps to its own error
 * code through Utils.buildErrorResponse. The connection opened by connect is released by
 * disconnect in the finally block, so it is closed on every path after a successful connect,
 * including the early auth-failure return.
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

public class FriendListExecutor extends AbstractExecutor  {
    @Override
    public String execute(String request) {
        RequestParameters requestParams = null;

        try {
            // Only the id and token fields are required; a missing field gives MISSING_FIELD and
            // malformed input gives BAD_REQUEST, so requestParams is never null after this block.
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
            // A failed connect returns before the try, so disconnect is not called for a
            // connection that was never opened.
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

            // The CASE picks whichever side of each confirmed_friend row is not the caller, so
            // friendship is read in both directions; for caller 3 with rows (3,7) and (9,3) the
            // inner query yields 7 and 9. All three placeholders take the same user id.
            PreparedStatement getFriendList = conn.prepareStatement("SELECT id, first_name, last_name, username FROM base_user WHERE id IN (SELECT CASE WHEN first_user=? THEN second_user ELSE first_user END AS friend_id FROM confirmed_friend WHERE first_user=? OR second_user=?)");
            getFriendList.setInt(1, userID);
            getFriendList.setInt(2, userID);
            getFriendList.setInt(3, userID);
            ResultSet getFriendListResult = getFriendList.executeQuery();

            JSONArray jsonArray = new JSONArray();
            while (getFriendListResult.next()) {
                JSONObject tmpObj = new JSONObject();
                tmpObj.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getFriendListResult.getInt("id"));
                // The full name is first and last name joined by a single space.
                tmpObj.put(JSONIdentifier.FULL_NAME.getIdentifier(), getFriendListResult.getString("first_name") + " " + getFriendListResult.getString("last_name"));
                tmpObj.put(JSONIdentifier.USERNAME.getIdentifier(), getFriendListResult.getString("username"));
                jsonArray.put(tmpObj);
            }
            // With no friends the array is empty but still present under CONFIRMED_FRIENDS.
            retValue.put(JSONIdentifier.CONFIRMED_FRIENDS.getIdentifier(), jsonArray);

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
