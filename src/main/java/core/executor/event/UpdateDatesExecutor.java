/*
 * Replaces the requester's available dates for one event. It parses the ID, token, event ID and a
 * list of epoch-millisecond dates, and rejects them through Utils.areDatesValid before any
 * database work. After the token and association checks it deletes all of the user's
 * event_availability rows for that event, then inserts one row per given date. The reply carries a
 * success code and the event ID, and AvailabilityExecutor later reads these rows back.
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

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

public class UpdateDatesExecutor extends AbstractExecutor {
	
	@Override
	public String execute(String request) {
		
		/********************* ESTRAGGO I PARAMETRI DAL JSON ********************/
		RequestParameters requestParams = null;
		try {
			requestParams = Utils.jsonToWrapper(request,
					JSONIdentifier.GENERAL_ID.getIdentifier(),
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.EVENT_ID.getIdentifier(),
					JSONIdentifier.DATES.getIdentifier());
		}
		catch (RequiredFieldNotFoundException e) {
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		}
		catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		// Validation runs before connect, so invalid dates never reach the database.
		if(!Utils.areDatesValid(requestParams.getDates())) {
			return Utils.buildErrorResponse(ErrorCode.DATES_NOT_VALID.getCode());
		}
		
		/********** ESEGUO LA QUERY CHE ESEGUE L'AGGIORNAMENTO **********/
		return executeQuery(requestParams.getUserID(),
				requestParams.getUserToken(), requestParams.getEventID(),
				requestParams.getDates());
	}
	
	private String executeQuery(
			int userID, String token, int eventID, List<Long> dates) {
		
		/********************* CONNESSIONE AL DB ******************************/
		try {
			connect();
		}
		catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		/******************** ESECUZIONE DELLA QUERY **************************/
		try {
			
			/************* CONTROLLO TOKEN ****************/
			if(!checkToken(userID, token)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			/*** VERIFICA SE C'È L'ASSOCIAZIONE TRA UTENTE ED EVENTO ***/
			if(!checkUserEventAssociation(userID, eventID)) {
				return Utils.buildErrorResponse(
						ErrorCode.NO_SUCH_EVENT_USER_ASSOC.getCode());
			}
			
			
			/************ CANCELLO LE DATE "VECCHIE" ***************/
			PreparedStatement deleteQuery = conn.prepareStatement(
					"DELETE FROM event_availability " +
					"WHERE eventID=? AND userID=?");
			deleteQuery.setInt(1, eventID);
			deleteQuery.setInt(2, userID);
			// Deleting first makes the stored set equal the new list, so an empty list clears the
			// user's availability for the event. If a later insert fails, the error is returned
			// after this delete has already run.
			deleteQuery.executeUpdate();
			
			
			/************ INSERISCO LE NUOVE DATE **************/
			for(Long date : dates) {
				// One statement is prepared and executed per date, in list order.
				PreparedStatement insertQuery = conn.prepareStatement(
						"INSERT INTO event_availability " +
						"(userID, eventID, availableDate) VALUES (?, ?, ?)");
				insertQuery.setInt(1, userID);
				insertQuery.setInt(2, eventID);
				// Each long is wrapped unchanged as a java.sql.Date, the value
				// AvailabilityExecutor later returns through getTime.
				insertQuery.setDate(3, new Date(date));
				insertQuery.executeUpdate();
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
			// Runs on every path inside the try, including the auth and association returns.
			disconnect();
		}
		
		/********************** COSTRUZIONE RISPOSTA ************************/
		JSONObject retValue = new JSONObject();
		// Built after the finally, so it is reached only when no error response was returned.
		retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);
		retValue.put(JSONIdentifier.EVENT_ID.getIdentifier(), eventID);
		
		return retValue.toString();
	}
}
