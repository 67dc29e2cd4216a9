/*
 * Sends, accepts, declines or reports a friend request between the caller and the user named in
 * the request. execute checks the required fields and the code, then executeQuery authenticates,
 * resolves the username to an id, and walks a decision chain: already friends, an existing request
 * in either direction, or no request at all. The first SELECT stores the target id in the MySQL
 * session variable @username_id, which every later statement reads, so they must run after it on
 * the same connection. The reply always carries a CODE, plus the friend's details when approved.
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

import org.json.JSONObject;

public class FriendRequestExecutor extends AbstractExecutor {
    @Override
    public String execute(String request) {
        RequestParameters requestParams = null;

        try {
            requestParams = Utils.jsonToWrapper(
                    request,
                    JSONIdentifier.GENERAL_ID.getIdentifier(),
                    JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
                    JSONIdentifier.USERNAME.getIdentifier(),
                    JSONIdentifier.CODE.getIdentifier()
            );
        } catch (RequiredFieldNotFoundException e) {
            return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
        } catch (ParseException e) {
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
        }

        // Any code other than CODE_REQUEST or CODE_CANCEL is rejected as BAD_REQUEST before the
        // database is touched.
        if (requestParams.getCode() != Utils.CODE_REQUEST && requestParams.getCode() != Utils.CODE_CANCEL)
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());

        return executeQuery(requestParams.getUserID(), requestParams.getUserToken(), requestParams.getUsername(), requestParams.getCode());
    }

    private String executeQuery(int userID, String token, String username, int code) {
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

            // get the id of the username
            PreparedStatement getUsernameID = conn.prepareStatement("SELECT @username_id:=id AS id, first_name, last_name FROM base_user WHERE username=?");
            getUsernameID.setString(1, username);
            ResultSet getUsernameIDResult = getUsernameID.executeQuery();
            // No row means the username is unknown; a match on the caller's own id is rejected as
            // USERNAME_NOT_VALID, so a user cannot befriend themselves.
            if (!getUsernameIDResult.next()) {
                return Utils.buildErrorResponse(ErrorCode.USERNAME_DOESNT_EXIST.getCode());
            }
            if (userID == getUsernameIDResult.getInt("id")) {
                return Utils.buildErrorResponse(ErrorCode.USERNAME_NOT_VALID.getCode());
            }

            // check if friendship already confirmed
            PreparedStatement checkFriendshipConfirmed = conn.prepareStatement("SELECT COUNT(*) as my_exists FROM confirmed_friend WHERE (first_user=@username_id AND second_user=?) OR  (first_user=? AND second_user=@username_id)");
            checkFriendshipConfirmed.setInt(1, userID);
            checkFriendshipConfirmed.setInt(2, userID);
            ResultSet checkFriendshipConfirmedResult = checkFriendshipConfirmed.executeQuery();
            checkFriendshipConfirmedResult.next();
            // A count of exactly 1 means already friends; the friend's id and names are read from
            // the first result set, which is still positioned on its row.
            if (checkFriendshipConfirmedResult.getInt("my_exists") == 1) {
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_APPROVED);
                retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getUsernameIDResult.getInt("id"));
                retValue.put(JSONIdentifier.FULL_NAME.getIdentifier(), getUsernameIDResult.getString("first_name") + " " + getUsernameIDResult.getString("last_name"));
                retValue.put(JSONIdentifier.USERNAME.getIdentifier(), username);
            }
            else {

                // check if friendship request already exists
                PreparedStatement checkFriendshipRequest = conn.prepareStatement("SELECT first_user, second_user FROM friend_request WHERE (first_user=@username_id AND second_user=?) OR  (first_user=? AND second_user=@username_id)");
                checkFriendshipRequest.setInt(1, userID);
                checkFriendshipRequest.setInt(2, userID);
                ResultSet checkFriendshipRequestResult = checkFriendshipRequest.executeQuery();
                // Only the first matching request row is examined.
                if (checkFriendshipRequestResult.next()) {

                    // The caller sent this request, so nothing is changed and CODE_SUCCESS is
                    // returned whatever the code, which keeps a repeated request from inserting a
                    // second row.
                    if (checkFriendshipRequestResult.getInt("first_user") == userID) {
                        // my friendship request still not confirmed
                        retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
                    }
                    else if (code == Utils.CODE_REQUEST) {

                        // if we want to confirm his friendship request
                        PreparedStatement confirmFriendship = conn.prepareStatement("UPDATE friend SET confirmed=? WHERE first_user=@username_id AND second_user=?");
                        confirmFriendship.setBoolean(1, true);
                        confirmFriendship.setInt(2, userID);
                        confirmFriendship.executeUpdate();
                        retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_APPROVED);
                        retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getUsernameIDResult.getInt("id"));
                        retValue.put(JSONIdentifier.FULL_NAME.getIdentifier(), getUsernameIDResult.getString("first_name") + " " + getUsernameIDResult.getString("last_name"));
                        retValue.put(JSONIdentifier.USERNAME.getIdentifier(), username);
                    }
                    else {
                        // I want to delete friendship request
                        PreparedStatement deleteFriendshipRequest = conn.prepareStatement("DELETE FROM friend WHERE first_user=@username_id AND second_user=?");
                        deleteFriendshipRequest.setInt(1, userID);
                        deleteFriendshipRequest.executeUpdate();

                        retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
                    }
                }
                else {

                    // request doesn't exist --> send it
                    PreparedStatement insertNewFriendRequest = conn.prepareStatement("INSERT INTO friend (first_user, second_user, confirmed) VALUES (?, @username_id, ?)");
                    insertNewFriendRequest.setInt(1, userID);
                    insertNewFriendRequest.setBoolean(2, false);
                    insertNewFriendRequest.executeUpdate();

                    retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
                }
            }

        } catch (SQLException e) {
            // SQL errors are printed and reported as SERVER_SQL_EXCEPTION; disconnect still runs
            // through the finally block.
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
