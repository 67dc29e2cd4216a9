package core;

/**
 * Enumerator with all the names of the fields used in the JSON requests and replies.
 * 
 * GENERAL_ID, FIRST_NAME and LAST_NAME are also the names of the fields in Facebook's reply,
 * and the GOOGLE_* values the names of the fields in Google's tokeninfo reply, so they must not
 * change.
 *
 */
public enum JSONIdentifier {
	GENERAL_ID("id"),
	FIRST_NAME("first_name"),
	LAST_NAME("last_name"),
	GOOGLE_USER_ID("sub"),
	/**
	 * In Google's tokeninfo reply this field holds the client id the token was issued for.
	 */
	GOOGLE_OAUTH_CLIENT_ID("aud"),
	GOOGLE_FIRST_NAME("given_name"),
	GOOGLE_LAST_NAME("family_name"),
	ERROR_CODE("error_code"),
	CODE("code"),
	GENERAL_TOKEN("token"),
	FULL_NAME("full_name"),
	USERNAME("username"),
	USERNAME_LIST("username_list"),
	EVENT_ID("event_id"),
	EVENT_NAME("event_name"),
	EVENT_LIST("event_list"),
	PLACE("place"),
	DATES("dates"),
	DATE("date"),
	HOUR("hour"),
	MINUTE("minute"),
	DESCRIPTION("description"),
	PARTICIPANTS("participants"),
	LAST_UPDATE("last_update"),
	GROUP_ID("group_id"),
	GROUP_NAME("group_name"),
	GROUP_LIST("group_list"),
	CONFIRMED_FRIENDS("confirmed_friends"),
	PENDING_FRIENDS("pending_friends"),
	FACEBOOK_ID("fb_id"),
	FACEBOOK_TOKEN("fb_token"),
	GOOGLE_TOKEN("google_token");
	
	/**
	 * Clients see only this name, not the constant name.
	 */
	private String identifier;
	
	/**
	 * Default constructor for the JSONIdentifier enumerator.
	 * 
	 * @param identifier it is the name of the field which will be pointed at the enum value.
	 */
	JSONIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * Return the name of the field related to the JSONIdentifier.
	 * 
	 * @return String name of the field associated to the enum value.
	 */
	public String getIdentifier() {
		// Use this value, not name() or toString(), when reading or writing JSON; those give the
		// constant name, such as GENERAL_ID instead of "id".
		return this.identifier;
	}
}
