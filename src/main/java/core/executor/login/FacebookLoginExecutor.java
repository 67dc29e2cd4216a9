/*
 * Logs a user in with Facebook credentials and creates the account on first use. executeQuery
 * first validates the Facebook token and id through Utils.checkFacebookData, and only then opens
 * the inherited connection. The fb_user table links a Facebook id to a base_user row. If no link
 * exists, a base_user row, a user_cache row and the link are inserted in that order, and the reply
 * asks for name confirmation. For a linked user, a fresh token replaces the old one and the reply
 * depends on name_confirmed; all failures become error response strings.
 */
package core.executor.login;

import core.ErrorCode;
import core.FacebookResponse;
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

public class FacebookLoginExecutor extends AbstractExecutor
{

    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            // The Facebook token and the Facebook id are both required fields; parsing errors map
            // to MISSING_FIELD or BAD_REQUEST as in the other login executors.
            requestParams = Utils.jsonToWrapper
                    (
                            request,
                            JSONIdentifier.FACEBOOK_TOKEN.getIdentifier(),
                            JSONIdentifier.FACEBOOK_ID.getIdentifier()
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

        return executeQuery(requestParams.getFacebookToken(), requestParams.getFacebookID());
    }

    private String executeQuery(String facebookToken, String facebookID)
    {
        // This check runs before connect, so a rejected Facebook login never touches the database,
        // and the error code from the response is forwarded unchanged.
        FacebookResponse fbResponse = Utils.checkFacebookData(facebookToken, facebookID);
        if(!fbResponse.isValid())
        {
            return Utils.buildErrorResponse(fbResponse.getErrorCode());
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
            //Check if a user with this facebookID already exists.
            PreparedStatement checkQuery =
                    conn.prepareStatement
                            (
                                    "SELECT b.id, b.first_name, b.last_name, b.username, b.name_confirmed FROM base_user b " +
                                            "JOIN fb_user f ON b.id=f.eo_id " +
                                            "WHERE f.fb_id=?"
                            );
            checkQuery.setString(1, facebookID);
            // Because of the JOIN, a user is found only when an fb_user row links this Facebook id
            // to an existing base_user row; only the first matching row is read.
            ResultSet checkQueryResult = checkQuery.executeQuery();

            //Generate token that will be assigned to the user
            String generatedToken = Utils.generateToken();

            //If no user with this facebookID was found, create a new user with this facebookID.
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
                // MySQL's LAST_INSERT_ID is kept per connection, so this must run on the same
                // connection straight after the insert to get the id just created.
                ResultSet getNewUserIDQueryResult = getNewUserIDQuery.executeQuery();
                // Moves to the single result row, from which the new id is read again for the
                // cache row, the link and the reply.
                getNewUserIDQueryResult.next();

                //Create the cache entry for the new user.
                PreparedStatement newUserCache =
                        conn.prepareStatement
                                (
                                        "INSERT INTO user_cache (user_id) VALUES (?)"
                                );
                newUserCache.setInt(1,getNewUserIDQueryResult.getInt("last_id"));
                newUserCache.executeUpdate();

                //Add the user relation to Facebook.
                PreparedStatement newFBUserQuery =
                        conn.prepareStatement
                                (
                                        "INSERT INTO fb_user (eo_id, fb_id) VALUES (?, ?)"
                                );
                newFBUserQuery.setInt(1, getNewUserIDQueryResult.getInt("last_id"));
                newFBUserQuery.setString(2, facebookID);
                // After this insert, the next login with the same Facebook id takes the
                // existing-user branch.
                newFBUserQuery.executeUpdate();

                //Send response to app
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_NAME_CONF_REQUIRED);
                retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), getNewUserIDQueryResult.getInt("last_id"));
                retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                // A new user has no stored names, so the names from the Facebook response are sent
                // back instead, and no username is included.
                retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), fbResponse.getFirstName());
                retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), fbResponse.getLastName());
            }


            //Otherwise, login for the known user associated with this facebookID.
            else
            {
                // A confirmed user gets a new token stored through the inherited updateToken, and
                // CODE_SUCCESS together with the names and username stored in base_user.
                if(checkQueryResult.getBoolean("name_confirmed"))
                {
                    //Update user session variables
                    updateToken(checkQueryResult.getInt("id"), generatedToken);

                    //Send response to app
                    retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
                    retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), checkQueryResult.getInt("id"));
                    retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                    retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), checkQueryResult.getString("first_name"));
                    retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), checkQueryResult.getString("last_name"));
                    retValue.put(JSONIdentifier.USERNAME.getIdentifier(), checkQueryResult.getString("username"));
                }
                else if(!checkQueryResult.getBoolean("name_confirmed"))
                {
                    //Update user session variables
                    updateToken(checkQueryResult.getInt("id"), generatedToken);

                    //Send response to app
                    retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_NAME_CONF_REQUIRED);
                    // An unconfirmed user also gets a new token, but the reply matches a new
                    // account: CODE_NAME_CONF_REQUIRED, Facebook's names and no username.
                    retValue.put(JSONIdentifier.GENERAL_ID.getIdentifier(), checkQueryResult.getInt("id"));
                    retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), generatedToken);
                    retValue.put(JSONIdentifier.FIRST_NAME.getIdentifier(), fbResponse.getFirstName());
                    retValue.put(JSONIdentifier.LAST_NAME.getIdentifier(), fbResponse.getLastName());
                }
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

        // Reached after either branch; the finally block has already closed the connection.
        return retValue.toString();
    }
}
