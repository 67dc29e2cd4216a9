/*
 * Logs a user in with a Google token and creates the account on first use. Utils.checkGoogleToken
 * validates the token before any connection is opened, and it supplies the Google user id and,
 * when present, the first and last names. The google_user table links that id to a base_user row.
 * An unknown id leads to inserting a base_user row, a user_cache row and the link, followed by an
 * immediate reply asking for name confirmation. A known id gets a fresh token, and the reply
 * depends on name_confirmed.
 */
package core.executor.login;

import core.ErrorCode;
import core.GoogleResponse;
import core.JSONIdentifier;
import core.RequestParameters;
import core.Utils;
import core.exception.DatabaseConnectionException;
import core.exception.RequiredFieldNotFoundException;
import core.executor.AbstractExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONObject;

public class GoogleLoginExecutor extends AbstractExecutor
{
    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            // Only the Google token is required, because the user's identity is taken from the
            // verified response and not from the request.
            requestParams = Utils.jsonToWrapper
                    (
                            request,
                            JSONIdentifier.GOOGLE_TOKEN.getIdentifier()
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

        return executeQuery(requestParams.getGoogleToken());
    }

    private String executeQuery(String googleToken)
    {
        // An invalid token ends the request here, with the error code the check reports, before
        // connect is called.
        GoogleResponse googleResponse = Utils.checkGoogleToken(googleToken);
        if (!googleResponse.isValid())
        {
            return Utils.buildErrorResponse(googleResponse.getErrorCode());
        }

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
            //Check if a user with this googleID already exists.
            PreparedStatement checkQuery =
                    conn.prepareStatement
                            (
                                    "SELECT b.id, b.first_name, b.last_name, b.username, b.name_confirmed FROM base_user b " +
                                            "JOIN google_user f ON b.id=f.eo_id " +
                                            "WHERE f.google_id=?"
                            );
            // The account is selected by the id taken from the verified token response, not by any
            // value in the request.
            checkQuery.setString(1, googleResponse.getUserID());
            ResultSet checkQueryResult = checkQuery.executeQuery();

            //Generate token that will be assigned to the user
            String generatedToken = Utils.generateToken();

            //If no user with this googleID was found, create a new user with this googleID.
            if (!checkQueryResult.next())
            {
                //Create a new user with a new auto incremented ID and the newly generated token.
                PreparedStatement newUserQuery =
                        conn.prepareStatement
                                (
                                        "INSERT INTO base_user (token) VALUES (?)"
                                );
                newUserQuery.setString(1, generatedToken);
                // The new base_user row receives only the token; its id comes from the auto
                // increment.
                newUserQuery.executeUpdate();

                //Select the auto incremented ID of the newly created user.
                PreparedStatement getNewUserIDQuery = conn.prepareStatement("SELECT LAST_INSERT_ID() AS last_id");
                // This must follow the insert on the same connection, because MySQL's
                // LAST_INSERT_ID returns the last auto-increment id generated by that connection.
                ResultSet getNewUserIDQueryResult = getNewUserIDQuery.executeQuery();
                getNewUserIDQueryResult.next();

                //Create the cache entry for the new user.
                PreparedStatement newUserCache =
                        conn.prepareStatement
                                (
                                        "INSERT INTO user_cache (user_id) VALUES (?)"
                                );
                newUserCache.setInt(1,getNewUserIDQueryResult.getInt("last_id"));
                // Every new user gets a user_cache row keyed by the new id, before the Google link
                // is added.
                newUserCache.executeUpdate();

                //Add the user relation to Google.
                PreparedStatement newGoogleUserQuery =
                        conn.prepareStatement
                                (
                                        "INSERT INTO google_user (eo_id, google_id) VALUES (?, ?)"
                                );
                newGoogleUserQuery.setInt(1, getNewUserIDQueryResult.getInt("last_id"));
                newGoogleUserQuery.setString(2, googleResponse.getUserID());
                newGoogleUserQuery.executeUpdate();

                //Send response to app
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_NAME_CONF_REQUIRED);
                retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getNewUserIDQueryResult.getInt("last_id"));
                retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                // Either name in the response can be null, so each is put only when non-null, and
                // the reply then lacks that field.
                if(googleResponse.getUserFirstName() != null)
                    retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), googleResponse.getUserFirstName());
                if(googleResponse.getUserLastName() != null)
                    retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), googleResponse.getUserLastName());

                // Returns from inside the try block; the finally block still runs disconnect
                // before the string is handed back.
                return retValue.toString();
            }


            //Otherwise, login for the known user associated with this googleID.
            if (checkQueryResult.getBoolean("name_confirmed"))
            {
                //Update user session variables
                updateToken(checkQueryResult.getInt("id"), generatedToken);

                //Send response to app
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
                // For a confirmed user, the names and username stored in base_user are returned,
                // not the names from Google.
                retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), checkQueryResult.getInt("id"));
                retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), checkQueryResult.getString("first_name"));
                retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), checkQueryResult.getString("last_name"));
                retValue.put(JSONIdentifier.USERNAME.getIdentifier(), checkQueryResult.getString("username"));
            }
            else if (!checkQueryResult.getBoolean("name_confirmed"))
            {
                //Update user session variables
                updateToken(checkQueryResult.getInt("id"), generatedToken);

                //Send response to app
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_NAME_CONF_REQUIRED);
                // For an unconfirmed user, the reply uses the same code as a new account, carries
                // no username, and includes Google's names when they are present.
                retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), checkQueryResult.getInt("id"));
                retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                if(googleResponse.getUserFirstName() != null)
                    retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), googleResponse.getUserFirstName());
                if(googleResponse.getUserLastName() != null)
                    retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), googleResponse.getUserLastName());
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

        // Reached only for an existing user; the new-user path has already returned.
        return retValue.toString();
    }

}
