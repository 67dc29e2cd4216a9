/*
 * Answers an availability request for one event. It parses the user ID, token and event ID from
 * the JSON request, opens a database connection, and checks both the token and the user's link to
 * the event. On success it returns a JSON object with two arrays: every availability row of the
 * event (user ID plus date in epoch milliseconds) and every participant (ID, full name, username).
 * Any failing step returns a Utils error response instead, and once connect succeeds the finally
 * block disconnects on every path, including early returns.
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

public class AvailabilityExecutor extends AbstractExecutor {

	@Override
	public String execute(String request) {
		
		/************************* PARSING DEL JSON *****************************/
		RequestParameters requestParams = null;
		try {
			// jsonToWrapper needs these three keys. A missing key raises
			// RequiredFieldNotFoundException and unparsable input raises ParseException, and each
			// is mapped to its own error code below.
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
		
		
		/************************** E. DELLA QUERY *******************************/
		return executeQuery(requestParams.getEventID(),
				requestParams.getUserID(),
				requestParams.getUserToken());
	}

	/**
	 * The order matters: connect, token check, association check, then the two reads. Each step
	 * relies on the ones before it having passed and on conn being open.
	 */
	private String executeQuery(int eventID, int userID, String userToken) {
		
		/********************* CONNESSIONE AL DB ******************************/
		try {
			connect();
		}
		catch (DatabaseConnectionException e) {
			// This return sits outside the try, so disconnect is not called when connect failed.
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_DATABASE_CONNECTION_FAILED.getCode());
		}
		
		
		JSONObject retValue = new JSONObject();
		
		try {
			
			/***************** VERIFICA DEL TOKEN *************************/
			if(!checkToken(userID, userToken)) {
				return Utils.buildErrorResponse(ErrorCode.AUTH_FAILED.getCode());
			}
			
			/*** VERIFICA SE C'È L'ASSOCIAZIONE TRA UTENTE ED EVENTO ***/
			if(!checkUserEventAssociation(userID, eventID)) {
				// Only users already linked to the event may read its availabilities.
				return Utils.buildErrorResponse(
						ErrorCode.NO_SUCH_EVENT_USER_ASSOC.getCode());
			}
			
			
			/*********************** RECUPERO DATE ****************************/
			PreparedStatement datesQuery = conn.prepareStatement(
					"SELECT userID, availableDate " +
					"FROM event_availability " +
					"WHERE eventID=?");
			datesQuery.setInt(1, eventID);
			// No ORDER BY is given, so rows come back in whatever order the database returns them.
			ResultSet datesQueryResult = datesQuery.executeQuery();
			
			// Inserimento date in un json array.
			JSONArray jsonArray = new JSONArray();
			while(datesQueryResult.next()) {
				
				JSONObject jsonRow = new JSONObject();
				jsonRow.put(
						JSONIdentifier.GENERAL_ID.getIdentifier(),
						datesQueryResult.getInt("userID"));
				// getTime yields epoch milliseconds, the same unit UpdateDatesExecutor passes to
				// new Date(long) when storing these rows.
				jsonRow.put(
						JSONIdentifier.DATE.getIdentifier(),
						datesQueryResult.getDate("availableDate").getTime());
				
				jsonArray.put(jsonRow);
			}
			
			
			/************************ RECUPERO NOMI ***************************/
			PreparedStatement nameQuery = conn.prepareStatement(
					"SELECT bu.id, bu.first_name, bu.last_name, bu. username " +
					"FROM base_user bu " +
						"JOIN user_event ue ON bu.id=ue.user_id " +
					"WHERE event_id=?");
			// Participants are exactly the users with a user_event row for the event, so the
			// requester is always among them after the association check.
			nameQuery.setInt(1, eventID);
			ResultSet nameQueryResult = nameQuery.executeQuery();
			
			// Inserimento nomi in json array.
			JSONArray nameArray = new JSONArray();
			while(nameQueryResult.next()) {
				
				JSONObject jsonRow = new JSONObject();
				jsonRow.put(JSONIdentifier.GENERAL_ID.getIdentifier(),
						nameQueryResult.getInt("id"));
				// The first and last name are joined with one space; for example, first name A and
				// last name B give "A B".
				jsonRow.put(JSONIdentifier.FULL_NAME.getIdentifier(),
						nameQueryResult.getString("first_name")
						+ " "
						+ nameQueryResult.getString("last_name"));
				jsonRow.put(JSONIdentifier.USERNAME.getIdentifier(),
						nameQueryResult.getString("username"));
				
				nameArray.put(jsonRow);
			}
			
			/********************** COSTRUZIONE RISPOSTA *********************/
			retValue.put(JSONIdentifier.DATES.getIdentifier(), jsonArray);
			// The DATES key holds the availability array and the PARTICIPANTS key the participant
			// array; either can be empty.
			retValue.put(JSONIdentifier.PARTICIPANTS.getIdentifier(), nameArray);
		}
		catch (SQLException e) {
			
			// The trace is printed on the server, while the client receives only the generic SQL
			// error code.
			e.printStackTrace();
			return Utils.buildErrorResponse(
					ErrorCode.SERVER_SQL_EXCEPTION.getCode());
		}
		catch (NameNotConfirmedException e) {
			
			// Only the two AbstractExecutor checks in the try can throw this exception.
			return Utils.buildErrorResponse(
					ErrorCode.NAME_NOT_CONFIRMED.getCode());
		}
		finally {
			// Runs on every return inside the try, whether it is a success or an error response.
			disconnect();
		}
		
        // Reached only when the try finished without returning an error.
        return retValue.toString();
	}
}
