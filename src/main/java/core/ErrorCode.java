package core;

/**
 * Enumerator with all possibile error code returned by the server.
 * 
 * Group error code:
 * 0) Bad Request (missing fields, etc...)
 * 1) Username format not valid
 * 2) Event name format not valid
 * 3) Event password format not valid
 * 4) Event place not valid
 * 5) Event id doesn't exist
 * 6) Event wrong password
 * 7) Username not valid
 * 8) Dates not valid
 * 9) The user is not registered to the event
 * 10) User name required
 * 11) Missing field 
 * 12) Invalid Facebook authentication
 * 13) Invalid Facebook ID
 * 14) Authentication failed
 * 15) Invalid Google authentication
 * 16) Invalid Google Client ID
 * 17) Username already exists
 * 18) The user doesn't exist
 * 19) The subUser is not registered to the group
 * 
 * Server error code (1000 as initial number):
 * 0) Database connection failed
 * 1) Exception SQL
 * 2) Facebook servers reply error
 * 3) Facebook servers connection issues
 * 4) Google servers reply error
 * 5) Google servers connection issues
 *
 */
public enum ErrorCode {
	/**
	 * Codes below 1000 are client errors (the request itself is wrong); codes from 1000 up are
	 * server-side failures, so new values must stay inside their own range.
	 */
	BAD_REQUEST(0),
	USER_NAME_FORMAT_NOT_VALID(1),
	EVENT_NAME_FORMAT_NOT_VALID(2),
	EVENT_PASSWORD_FORMAT_NOT_VALID(3),
	EVENT_PLACE_NOT_VALID(4),
	EVENT_ID_DOESNT_EXIST(5),
	EVENT_WRONG_PASSWORD(6),
	USERNAME_NOT_VALID(7),
	DATES_NOT_VALID(8),
	NO_SUCH_EVENT_USER_ASSOC(9),
	NAME_NOT_CONFIRMED(10),
	MISSING_FIELD(11),
	INVALID_FACEBOOK_LOGIN(12),
	INVALID_FACEBOOK_ID(13),
	AUTH_FAILED(14),
	GOOGLE_INVALID_LOGIN(15),
	GOOGLE_INVALID_OAUTH_CLIENT_ID(16),
	USERNAME_EXISTS(17),
	USERNAME_DOESNT_EXIST(18),
	NO_SUCH_USER_GROUP_ASSOCIATION(19),
	/**
	 * The server range starts at 1000; values here must not collide with the client range, which
	 * currently ends at 19.
	 */
	SERVER_DATABASE_CONNECTION_FAILED(1000),
	SERVER_SQL_EXCEPTION(1001),
	SERVER_FACEBOOK_REPLY_ERROR(1002),
	SERVER_FACEBOOK_CONNECTION_ISSUE(1003),
	SERVER_GOOGLE_REPLY_EXCEPTION(1004),
	SERVER_GOOGLE_CONNECTION_ISSUE(1005);
	
	/**
	 * Clients see only this number, not the constant name, so renaming a constant is harmless but
	 * changing a number alters the reply sent.
	 */
	private int code;
	
	/**
	 * Default constructor for the ErrorCode enumerator.
	 * 
	 * @param code it is an integer which will be pointed at the enum value.
	 */
	ErrorCode(int code) {
		this.code = code;
	}
	
	/**
	 * Return the error code related to the ErrorType.
	 * 
	 * @return int error associated to the enum value.
	 */
	public int getCode() {
		return this.code;
	}
}
