/*
 * Creates an event owned by the requester. It parses the ID, token and event name, and validates
 * the name format before touching the database. After the token check it inserts the event, reads
 * the new event ID, adds an event_cache row and a user_event row linking the creator to the event,
 * and records the user's event-list update time. The reply carries the new event ID, the name and
 * that timestamp; any SQL failure midway returns an error after the earlier statements have
 * already run.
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

public class CreateEventExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		
		/************************* PARSING DEL JSON *****************************/
		RequestParameters requestParams = null;
		try {
			requestParams = Utils.jsonToWrapper(request,
					JSONIdentifier.GENERAL_ID.getIdentifier(),
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.EVENT_NAME.getIdentifier());
		}
		catch (RequiredFieldNotFoundException e) {
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		}
		catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		// A badly formatted name is rejected here, before any connection is opened.
		if(!Utils.isEventNameValid(requestParams.getEventName())) {
			return Utils.buildErrorResponse(
					ErrorCode.EVENT_NAME_FORMAT_NOT_VALID.getCode());
		}
		
		
        /********************** ESECUZIONE DELLA QUERY ***********************/
        return executeQuery(requestParams.getUserID(),
        		requestParams.getUserToken(),
        		requestParams.getEventName());
	}
	
	private String executeQuery(int id, String token, String eventName) {

		/********************* CONNESSIONE AL DB ******************************/
		try {
			connect();
		}
		catch (DatabaseConnectionException e) {
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		/******************** ESECUZIONE DELLA QUERY **************************/
		JSONObject retValue = new JSONObject();
		int eventID = 0;
		
		try {
			
			/************** VERIFICA TOKEN ****************/
			if(!checkToken(id, token)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			/************** INSERIMENTO EVENTO ****************/
			PreparedStatement insertEventQuery = conn.prepareStatement(
					"INSERT INTO events (name) " +
					"VALUES (?)");
			insertEventQuery.setString(1, eventName);
			insertEventQuery.executeUpdate();
			
			
			// LAST_INSERT_ID is tracked per connection, so it must run on the same conn right
			// after the events insert to return this event's ID. Another insert in between would
			// change the value.
			PreparedStatement getEventIDQuery = conn.prepareStatement(
					"SELECT LAST_INSERT_ID() AS last_id");
			ResultSet getEventIDQueryResult = getEventIDQuery.executeQuery();
			// next is not checked because this SELECT always yields exactly one row.
			getEventIDQueryResult.next();
			eventID = getEventIDQueryResult.getInt("last_id");
			
			
			/*************** INSERIMENTO CACHE EVENTO ****************/
			PreparedStatement newEventCache = conn.prepareStatement(
					"INSERT INTO event_cache (event_id) VALUES (?)");
			// Uses the ID just read, so this insert must come after the lookup.
			newEventCache.setInt(1, eventID);
			newEventCache.executeUpdate();
			
			
			/*************** ASSOCIAZIONE UTENTE-EVENTO ****************/
			PreparedStatement insertUserEventAssociationQuery = conn.prepareStatement(
					"INSERT INTO user_event (user_id, event_id) " +
					"VALUES (?, ?)");
			// Linking the creator here is what lets later checkUserEventAssociation calls pass for
			// them on this event.
			insertUserEventAssociationQuery.setInt(1, id);
			insertUserEventAssociationQuery.setInt(2, eventID);
			insertUserEventAssociationQuery.executeUpdate();
	
			
			/*************** AGGIORNAMENTO DATA ULTIMO AGGIORNAMENTO ****************/
			long updateTimestamp = System.currentTimeMillis();
			// One millisecond timestamp is both stored through updateUserCache under
			// event_list_last_update and returned as LAST_UPDATE, so the stored value and the
			// reply match.
			updateUserCache(
					id, updateTimestamp, "event_list_last_update");
			
			
			/******************** COSTRUZIONE RISPOSTA ************************/
			retValue.put(JSONIdentifier.EVENT_ID.getIdentifier(), eventID);
			// The name is echoed exactly as received, already validated by isEventNameValid.
			retValue.put(JSONIdentifier.EVENT_NAME.getIdentifier(), eventName);
			retValue.put(
					JSONIdentifier.LAST_UPDATE.getIdentifier(), updateTimestamp);			
		}
		catch(SQLException e) {
			
			e.printStackTrace();
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		}
		catch (NameNotConfirmedException e) {
			
			// Thrown by one of the AbstractExecutor helpers called in the try, either checkToken
			// or updateUserCache.
			return Utils.buildErrorResponse(
					ErrorCode.NAME_NOT_CONFIRMED.getCode());
		}
		finally {
			// Runs on every path once connect has succeeded, including the auth-failure return.
			disconnect();
		}
		
        return retValue.toString();
	}
}
