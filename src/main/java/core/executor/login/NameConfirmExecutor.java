/*
 * Records a user's chosen first name, last name and username and marks the name as confirmed.
 * execute checks that all five fields are present and that the names and username are well formed
 * before any connection is opened. executeQuery then checks the id and token, reads name_confirmed
 * and updates base_user only while it is false. A user who has already confirmed gets CODE_SUCCESS
 * and no change is made.
 */
package core.executor.login;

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

public class NameConfirmExecutor extends AbstractExecutor
{
    /**
     * Inclusive bounds on the trimmed username length, applied in isUsernameValid: 5 to 30
     * characters pass.
     */
    private static final int MAX_USERNAME_CHARS = 30;
    private static final int MIN_USERNAME_CHARS = 5;

    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            requestParams = Utils.jsonToWrapper
                    (
                            request,
                            JSONIdentifier.GENERAL_ID.getIdentifier(),
                            JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
                            JSONIdentifier.FIRST_NAME.getIdentifier(),
                            JSONIdentifier.LAST_NAME.getIdentifier(),
                            JSONIdentifier.USERNAME.getIdentifier()
                    );
        }
        catch (RequiredFieldNotFoundException e)
        {
            return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
        }
        catch (ParseException e)
        {
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
        }

        // Names are checked before the username, so a bad name is reported as
        // USER_NAME_FORMAT_NOT_VALID even when the username is also invalid.
        if(Utils.isSubUserNameValid(requestParams.getFirstName()) &&
                Utils.isSubUserNameValid(requestParams.getLastName()))
        {
            if(isUsernameValid(requestParams.getUsername()))
            {

                return executeQuery
                        (
                                requestParams.getUserID(),
                                requestParams.getUserToken(),
                                requestParams.getFirstName(),
                                requestParams.getLastName(),
                                requestParams.getUsername()
                        );
            }
            else
            {
                return Utils.buildErrorResponse(ErrorCode.USERNAME_NOT_VALID.getCode());//Bad username
            }

        }
        else
        {
            return Utils.buildErrorResponse(ErrorCode.USER_NAME_FORMAT_NOT_VALID.getCode());//Bad name
        }
    }

    private String executeQuery(int userID, String userToken, String firstName, String lastName, String username)
    {
        try
        {
            connect();
        }
        catch (DatabaseConnectionException e)
        {
            return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
        }
        JSONObject retValue = new JSONObject();
        try
        {
            try
            {
                // A false result ends the request with AUTH_FAILED. A NameNotConfirmedException is
                // swallowed below, so an account that has not yet confirmed its name, which is the
                // case this request serves, continues to the lookup.
                if (!checkToken(userID, userToken))
                {
                    return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
                }
            }
            //Expected error
            catch (NameNotConfirmedException e){}

            //Check if user exists.
            PreparedStatement checkQuery = conn.prepareStatement("SELECT name_confirmed FROM base_user WHERE id=?");
            checkQuery.setInt(1,userID);
            ResultSet checkQueryResult = checkQuery.executeQuery();
            // If no row has this id, nothing is added to retValue and the reply is an empty JSON
            // object, {}.
            if(checkQueryResult.next())
            {
                // The update happens at most once per user; later requests for a confirmed user
                // skip it and still get CODE_SUCCESS, so the earlier names and username stay as
                // they are.
                if(!checkQueryResult.getBoolean("name_confirmed"))
                {
                    PreparedStatement updateNameQuery =
                            conn.prepareStatement
                                    (
                                            "UPDATE base_user SET name_confirmed=?, username=?, first_name=?, last_name=? WHERE id=?"
                                    );
                    updateNameQuery.setBoolean(1, true);
                    updateNameQuery.setString(2, username);
                    updateNameQuery.setString(3, firstName);
                    updateNameQuery.setString(4, lastName);
                    updateNameQuery.setInt(5, userID);
                    try
                    {
                        // Any SQLException from this update, whatever its cause, is answered with
                        // USERNAME_EXISTS rather than SERVER_SQL_EXCEPTION, and the outer finally
                        // still disconnects.
                        updateNameQuery.executeUpdate();
                    }
                    catch(SQLException e)
                    {
                            return Utils.buildErrorResponse(ErrorCode.USERNAME_EXISTS.getCode());
                    }
                }

                //Response OK
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
        }
        finally
        {
            disconnect();
        }

        return retValue.toString();
    }

    /**
     * The username is trimmed only to measure its length, and null fails. For example, "  abc  "
     * trims to 3 characters and fails the minimum of 5. The untrimmed value is the one passed on
     * to executeQuery.
     */
    private static boolean isUsernameValid(String username)
    {
        String trimmedUsername = username != null ? username.trim() : null;
        return !(trimmedUsername == null || trimmedUsername.length() < MIN_USERNAME_CHARS ||
                trimmedUsername.length() > MAX_USERNAME_CHARS);
    }
}
