/*
 * Returns every event linked to the requesting user. execute needs only the user ID and token,
 * returning MISSING_FIELD or BAD_REQUEST when parsing fails, and calls executeQuery. executeQuery
 * connects, checks the token, selects the events whose IDs appear in user_event for that user, and
 * turns each row into a JSON object inside an array. The array is placed in retValue under the
 * EVENT_LIST key, and the connection is closed in a finally block before the result is serialised.
 */
package core.executor.event;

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

public class UserEventListExecutor extends AbstractExecutor
{
    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            // Only the ID and token are required, since the user ID alone determines which events
            // are listed.
            requestParams = Utils.jsonToWrapper(request,
                    JSONIdentifier.GENERAL_ID.getIdentifier(),
                    JSONIdentifier.GENERAL_TOKEN.getIdentifier());
        }
        catch (RequiredFieldNotFoundException e)
        {
            return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
        }
        catch (ParseException e)
        {
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
        }

        return executeQuery(requestParams.getUserID(), requestParams.getUserToken());
    }

    private String executeQuery(int userID, String token)
    {
        try
        {
            // On a connection failure the method returns at once, before retValue is built or the
            // finally block is entered.
            connect();
        }
        catch (DatabaseConnectionException e)
        {
            return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
        }

        // Created before the try so the list can be added inside it and the object returned after
        // the finally block has disconnected.
        JSONObject retValue = new JSONObject();

        try
        {
            // The token is checked before any event data is read, so an unauthenticated request
            // receives no part of the list.
            if (!checkToken(userID, token))
                return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());

            // The subquery limits the result to events linked to this user in user_event; a user
            // with no links gets zero rows.
            PreparedStatement getEventList =
                    conn.prepareStatement( "SELECT id, name, place, hour, minute, description FROM events WHERE id IN (SELECT event_id FROM user_event WHERE user_id=?)");
            getEventList.setInt(1, userID);
            ResultSet getEventListResult = getEventList.executeQuery();

            JSONArray jsonArray = new JSONArray();
            // Each row becomes one object with six keys, and the array keeps the order the rows
            // come back in; with zero rows the loop never runs and an empty array is returned.
            while (getEventListResult.next())
            {
                JSONObject tmpObj = new JSONObject();
                tmpObj.put(JSONIdentifier.EVENT_ID.getIdentifier(), getEventListResult.getInt("id"));
                tmpObj.put(JSONIdentifier.EVENT_NAME.getIdentifier(), getEventListResult.getString("name"));
                tmpObj.put(JSONIdentifier.PLACE.getIdentifier(), getEventListResult.getString("place"));
                tmpObj.put(JSONIdentifier.HOUR.getIdentifier(), getEventListResult.getInt("hour"));
                tmpObj.put(JSONIdentifier.MINUTE.getIdentifier(), getEventListResult.getInt("minute"));
                tmpObj.put(JSONIdentifier.DESCRIPTION.getIdentifier(), getEventListResult.getString("description"));
                jsonArray.put(tmpObj);
            }

            // Unlike the update executors, the success response carries the event list rather than
            // a success code.
            retValue.put(JSONIdentifier.EVENT_LIST.getIdentifier(), jsonArray);
        }
        catch (SQLException e)
        {
            // A failure while reading any row abandons the partly filled array and returns only
            // the SQL error code.
            e.printStackTrace();
            return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
        }
        catch (NameNotConfirmedException e)
        {
            return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
        }
        finally
        {
            // Runs on every path after a successful connect, including the AUTH_FAILED return and
            // both catch blocks.
            disconnect();
        }

        return retValue.toString();
    }
}
