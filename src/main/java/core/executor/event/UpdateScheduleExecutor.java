/*
 * Handles a request to change the time of an event. execute requires the user ID, token, event ID,
 * hour and minute fields, checks the parsed place with Utils.isPlaceValid, and passes the integers
 * on to executeQuery. executeQuery connects, checks the token and the user's link to the event,
 * and then writes hour and minute together in one UPDATE. Errors at any stage become an ErrorCode
 * response, and success returns an object holding only the success code.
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
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONObject;

public class UpdateScheduleExecutor extends AbstractExecutor
{
    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            // Five required fields are named here; a missing one yields MISSING_FIELD and
            // unparsable text yields BAD_REQUEST, both before any connection is made.
            requestParams = Utils.jsonToWrapper(request,
                    JSONIdentifier.GENERAL_ID.getIdentifier(),
                    JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
                    JSONIdentifier.EVENT_ID.getIdentifier(),
                    JSONIdentifier.HOUR.getIdentifier(),
                    JSONIdentifier.MINUTE.getIdentifier());
        }
        catch (RequiredFieldNotFoundException e)
        {
            return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
        }
        catch (ParseException e)
        {
            return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
        }

        if (!Utils.isPlaceValid(requestParams.getPlace()))
            return Utils.buildErrorResponse(ErrorCode.EVENT_PLACE_NOT_VALID.getCode());

        // Hour and minute reach executeQuery as ints from RequestParameters; no range check on
        // them appears in this method.
        return executeQuery(requestParams.getUserID(),
                requestParams.getUserToken(),
                requestParams.getEventID(),
                requestParams.getHour(),
                requestParams.getMinute());
    }

    private String executeQuery(int userID, String userToken, int eventID, int hour, int minute)
    {
        try
        {
            // A failed connect returns immediately, outside the try/finally, so disconnect is not
            // called.
            connect();
        }
        catch (DatabaseConnectionException e)
        {
            return Utils.buildErrorResponse(ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
        }

        try
        {
            // An invalid token ends the request with AUTH_FAILED before the event association is
            // queried.
            if (!checkToken(userID, userToken))
                return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());

            if (!checkUserEventAssociation(userID, eventID))
                return Utils.buildErrorResponse(ErrorCode.NO_SUCH_EVENT_USER_ASSOC.getCode());

            // Both columns change in a single statement, so hour and minute are never stored from
            // different requests; for example, hour 14 and minute 30 bind 14 to parameter 1, 30 to
            // parameter 2 and the event ID to parameter 3.
            PreparedStatement updateQuery = conn.prepareStatement("UPDATE events SET hour=?, minute=? WHERE id=?");
            updateQuery.setInt(1, hour);
            updateQuery.setInt(2, minute);
            updateQuery.setInt(3, eventID);
            updateQuery.executeUpdate();
        }
        catch (SQLException e)
        {
            // Any SQLException from the checks or the update is logged here and reported as
            // SERVER_SQL_EXCEPTION.
            e.printStackTrace();
            return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
        }
        catch (NameNotConfirmedException e)
        {
            return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
        }
        finally
        {
            // Runs after every path that passed connect, so early returns from the checks and both
            // catch branches still close the connection.
            disconnect();
        }

        // Only reached when the checks passed and the update completed; the caller gets just the
        // success code.
        JSONObject retValue = new JSONObject();
        retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
        return retValue.toString();
    }
}
