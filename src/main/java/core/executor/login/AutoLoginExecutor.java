/*
 * Handles an automatic login from a stored user id and token. execute parses the request, then
 * executeQuery opens the inherited database connection, verifies the pair with checkToken and
 * reads the token's expiry from base_user. If the expiry has passed, it writes a fresh token valid
 * for thirty days and returns it with CODE_TOKEN_UPDATED; otherwise it returns only CODE_SUCCESS.
 * Every failure is turned into an error response string rather than thrown, and once connect has
 * succeeded, disconnect runs in the finally block.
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
import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class AutoLoginExecutor extends AbstractExecutor
{
    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = 60 * ONE_SECOND;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The product is built
     * from long constants, so it does not overflow int.
     */
    private static final long TOKEN_VALIDITY_OFFSET = 30 * ONE_DAY;

    @Override
    public String execute(String request)
    {
        RequestParameters requestParams = null;
        try
        {
            // Both the id and the token are required; a missing one yields MISSING_FIELD, and JSON
            // that cannot be parsed yields BAD_REQUEST.
            requestParams = Utils.jsonToWrapper
                    (
                            request,
                            JSONIdentifier.GENERAL_ID.getIdentifier(),
                            JSONIdentifier.GENERAL_TOKEN.getIdentifier()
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

        return executeQuery(requestParams.getUserID(), requestParams.getUserToken());
    }

    private String executeQuery(int id, String token)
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
        // Taken once, before any query, so the expiry comparison and the new validity both use the
        // same instant.
        long requestTimestamp = System.currentTimeMillis();
        try
        {
            if (!checkToken(id, token))
            {
                return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
            }

            //Check the token validity
            PreparedStatement getTokenValidity = conn.prepareStatement("SELECT token_validity FROM base_user WHERE id=?");
            getTokenValidity.setInt(1, id);
            ResultSet tokenValidityResult = getTokenValidity.executeQuery();
            tokenValidityResult.next();
            long validityTimestamp = tokenValidityResult.getTimestamp("token_validity").getTime();

            // The comparison is strictly greater, so a request at exactly the stored validity
            // still counts as valid. Example: with validity t and a request at t+1 ms, a new token
            // is stored with validity t+1+2,592,000,000.
            if (requestTimestamp > validityTimestamp)
            {
                //If request is validated, but the token validity has expired, generate a new token.
                String newToken = Utils.generateToken();
                PreparedStatement updateTokenQuery = conn.prepareStatement("UPDATE base_user SET token=?, token_validity=? WHERE id=?");
                updateTokenQuery.setString(1, newToken);
                updateTokenQuery.setTimestamp(2, new Timestamp(requestTimestamp + TOKEN_VALIDITY_OFFSET));
                updateTokenQuery.setInt(3, id);
                updateTokenQuery.executeUpdate();
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_TOKEN_UPDATED);
                retValue.put(JSONIdentifier.GENERAL_TOKEN.getIdentifier(), newToken);
            }
            else
            {
                retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return Utils.buildErrorResponse(ErrorCode.SERVER_SQL_EXCEPTION.getCode());
        }
        catch (NameNotConfirmedException e)
        {
            // Of the calls in this try block only checkToken can raise this, so a correct token
            // for an unconfirmed user is answered with NAME_NOT_CONFIRMED rather than with a
            // success code.
            return Utils.buildErrorResponse(ErrorCode.NAME_NOT_CONFIRMED.getCode());
        }
        finally
        {
            disconnect();
        }

        return retValue.toString();
    }
}
