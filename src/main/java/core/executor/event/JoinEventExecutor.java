/*
 * Adds users, named by username, to an event on behalf of someone already linked to it. It parses
 * the ID, token, event ID and a username list, passes the token and association checks, then looks
 * up each username in base_user and inserts a user_event row for every match other than the
 * requester. Unknown usernames are skipped without error, and the reply is just a success code
 * once the loop finishes.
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
import java.util.List;

import org.json.JSONObject;

public class JoinEventExecutor extends AbstractExecutor {
	
	@Override
	public String execute(String request) {

		/********************* ESTRAGGO PARAMETRI DAL JSON **********************/
		RequestParameters requestParams = null;
		try {
			requestParams = Utils.jsonToWrapper(request,
					JSONIdentifier.GENERAL_ID.getIdentifier(),
					JSONIdentifier.GENERAL_TOKEN.getIdentifier(),
					JSONIdentifier.EVENT_ID.getIdentifier(),
					JSONIdentifier.USERNAME_LIST.getIdentifier());
		}
		catch (RequiredFieldNotFoundException e) {
			return Utils.buildErrorResponse(ErrorCode.MISSING_FIELD.getCode());
		}
		catch (ParseException e) {
			return Utils.buildErrorResponse(ErrorCode.BAD_REQUEST.getCode());
		}
		
		
		/*********************** ESECUZIONE DELLA QUERY **************************/
		return executeQuery(requestParams.getUserID(),
				requestParams.getUserToken(), requestParams.getEventID(),
				requestParams.getUsernameList());
	}
	
	/**
	 * An empty usernameList makes the loop do nothing, and the call still reports success.
	 */
	private String executeQuery(
			int userID, String token, int eventID, List<String> usernameList) {
		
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
			
			
			/****** INSERIMENTO DEGLI UTENTI ALL'EVENTO ***********/
			for(String username : usernameList) {
				
				// recupero l'id degli utenti.
				PreparedStatement getUsernameID = conn.prepareStatement(
						"SELECT @username_id:=id AS id " +
						"FROM base_user " +
						"WHERE username=?");
				// The SELECT also stores the found id in the MySQL session variable @username_id,
				// which the INSERT below reads. Both statements must therefore run on the same
				// conn and in this order.
				getUsernameID.setString(1, username);
				ResultSet getUsernameIDResult = getUsernameID.executeQuery();
				
				/*
				 * se trovo il nome utente, lo aggiungo solo se
				 * non sono io.
				 */
				if(getUsernameIDResult.next() &&
						(userID != getUsernameIDResult.getInt("id"))) {
					
					// When the row clashes with an existing key, user_id is set to its own value,
					// so re-adding a member or listing a username twice changes nothing and raises
					// no error.
					PreparedStatement insertUserEventAssociationQuery =
							conn.prepareStatement(
							"INSERT INTO user_event (user_id, event_id) " +
							"VALUES (@username_id, ?) " +
								"ON DUPLICATE KEY UPDATE user_id=@username_id");
					// Only the event ID is bound; the user comes from @username_id, set by the
					// lookup just before.
					insertUserEventAssociationQuery.setInt(1, eventID);
					insertUserEventAssociationQuery.executeUpdate();
				}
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
		
		// Added after the finally, so the success code is set only when no catch has already
		// returned.
		retValue.put(JSONIdentifier.CODE.getIdentifier(), Utils.CODE_SUCCESS);

		return retValue.toString();
	}
}
