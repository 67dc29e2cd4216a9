/*
 * Returns one event's place, hour, minute and description to a user linked to that event. It
 * parses the ID, token and event ID, then within one try runs connect, the token check, the
 * association check and a single SELECT by event ID, in that order. A finally block closes the
 * connection. An auth failure, a missing link, a missing event row or an SQL error each yields a
 * Utils error response instead of the details.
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

import org.json.JSONObject;

public class EventInfoExecutor extends AbstractExecutor {
	
	@Override
	public String execute(String request) {
		
		/*******************************************************************************
		        1. ESTRAGGO I PARAMETRI PASSATI NELLA RICHIESTA (dal JSON)
		*******************************************************************************/

		RequestParameters requestParams = null;
		try {
			requestParams = Utils.jsonToWrapper(request,
					JSONIdentifier.GENERAL_ID.getIdentifier(),
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.EVENT_ID.getIdentifier());
		}
		catch (RequiredFieldNotFoundException e) {
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		}
		catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		
		/*******************************************************************************
		        2. ESEGUO LA QUERY 
		*******************************************************************************/
		return executeQuery(requestParams.getUserID(),
				requestParams.getUserToken(), requestParams.getEventID());
	}

	/**
	 * Parameters arrive as userID, token, eventID, which differs from AvailabilityExecutor's
	 * order, so callers must match this signature.
	 */
	private String executeQuery(int userID, String token, int eventID) {
		
		/********************* CONNESSIONE AL DB ******************************/
		try {
			connect();
		}
		catch (DatabaseConnectionException e) {
			// Returned before the try, so disconnect does not run for a failed connect.
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		/******************** ESECUZIONE DELLA QUERY **************************/
		JSONObject retValue = new JSONObject();
		
		try {
			
			/************* CONTROLLO TOKEN ****************/
			if(!checkToken(userID, token)) {
				return Utils.buildErrorResponse(
						ErrorCode.AUTH_FAILED.getCode());
			}
			
			/*** VERIFICA SE C'È L'ASSOCIAZIONE TRA UTENTE ED EVENTO ***/
			if(!checkUserEventAssociation(userID, eventID)) {
				return Utils.buildErrorResponse(
						ErrorCode.NO_SUCH_EVENT_USER_ASSOC.getCode());
			}
			
			/********** PRELEVAMENTO INFORMAZIONI ************/
			PreparedStatement getInfoQuery = conn.prepareStatement(
					"SELECT place, hour, minute, description " +
					"FROM events " +
					"WHERE id=?");
			getInfoQuery.setInt(1, eventID);
			ResultSet getInfoQueryResult = getInfoQuery.executeQuery();
			
			/** COSTRUZIONE RISPOSTA ***/
			if(getInfoQueryResult.next()) {
				// Only the first row of the result is read.
				retValue.put(JSONIdentifier.PLACE.getIdentifier(),
						getInfoQueryResult.getString("place"));
				// getInt returns 0 for SQL NULL, so an unset hour or minute is reported as 0.
				retValue.put(JSONIdentifier.HOUR.getIdentifier(),
						getInfoQueryResult.getInt("hour"));
				retValue.put(JSONIdentifier.MINUTE.getIdentifier(),
						getInfoQueryResult.getInt("minute"));
				// getString returns null for SQL NULL, and putting a null value into a JSONObject
				// leaves that key out, so an empty place or description is omitted.
				retValue.put(JSONIdentifier.DESCRIPTION.getIdentifier(),
						getInfoQueryResult.getString("description"));
			}
			else {
				
				// Reached when the association check passed but no events row has this id.
				return Utils.buildErrorResponse(
						ErrorCode.EVENT_ID_DOESNT_EXIST.getCode());
			}
		}
		catch (SQLException e) {
			
			e.printStackTrace();
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		}
		catch (NameNotConfirmedException e) {
			
			return Utils.buildErrorResponse(
					ErrorCode.NAME_NOT_CONFIRMED.getCode());
		}
		finally {
			disconnect();
		}

		// The details object is returned only when the row was found and nothing failed.
		return retValue.toString();
	}
}
