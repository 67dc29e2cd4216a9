package core;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the data presents in the JSON request from the client.
 * 
 * The setters return always the object so it can be used in one line
 * e.g: RequestParameters rp = new RequestParameters().setDates(dates).setPlace(place);
 * 
 * Fields that are not filled keep their default value, so before accessing them
 * it is needed to check if they contain a valid value.
 * 
 */
public class RequestParameters {
	/**
	 * -1 marks an event id that was never set; getEventID reports -1 in that case, so a real event
	 * id of -1 cannot be told apart from a missing one.
	 */
	private static final int NO_EVENT_ID = -1;
	
	private String username = null;
	private int eventID = NO_EVENT_ID;
	private String eventName = null;
	/**
	 * Unlike eventID, userID and groupID default to 0, so 0 is what a caller sees when these
	 * fields were never set.
	 */
	private int userID = 0;
	private int groupID = 0;
	private String userToken = null;
	private String place = null;
	/**
	 * Starts as an empty list rather than null, so an unset dates field reads as empty;
	 * setDates(null) would still replace it with null.
	 */
	private List<Long> dates = new ArrayList<Long>();
	private String fbToken = null;
	private String fbID = null; 
	private String firstName = null;
	private String lastName = null;
	/**
	 * Starts empty so an unset required-names list reads as empty instead of null.
	 */
	private List<Integer> nameRequiredList = new ArrayList<Integer>();
	private String googleToken = null;
	/**
	 * -1 means no code was sent; the values a client sends are the Utils.CODE_* constants, which
	 * start at 0.
	 */
	private int code = -1;
	private String groupName = null;
	/**
	 * Unlike the other lists this one starts as null, so callers must check for null before using
	 * it.
	 */
	private List<String> usernameList = null;
	/**
	 * mHour and mMinute default to 0, so an unset time cannot be told apart from midnight.
	 */
	private int mHour;
	private int mMinute;
	private String mDescription;
	
	
	/**
	 * Set the list of strings which contains the username list
	 * @param usernames {String} the username list to be inserted.
	 * @return RequestParameters object with the username list inserted.
	 */
	public RequestParameters setUsernameList(List<String> usernames) {
		// The list is stored as given, not copied, so later changes the caller makes to it are
		// seen here.
		this.usernameList = usernames;
		return this;
	}
	
	
	/**
	 * Set the username parameter which is used to send the sub user username to the server to get the assigned code to unlock the group.
	 *
	 * @param username {String} the username of the subUser.
	 * @return RequestParameters object with the username inserted.
 	 */
	public RequestParameters setUsername(String username) {
		// The FULL_NAME and USERNAME JSON fields are both stored here; when a request carries
		// both, the one listed later in the identifiers wins.
		this.username = username;
		return this;
	}
	
	/**
	 * Set the eventID parameter which is used to send the event id to the server.
	 * 
	 * @param eventID {int} the id which is needed to access at a specific event.
	 * @return RequestParameters object with the event id inserted.
	 */
	public RequestParameters setEventID(int eventID) {
		this.eventID = eventID;
		return this;
	}

	/**
	 * Set the groupID parameter which is used to send the group id to the server.
	 * 
	 * @param groupID {int} the id of the group to be accessed
	 * @return RequestParameters object with the group id inserted.
	 */
	public RequestParameters setGroupID(int groupID) {
		this.groupID = groupID;
		return this;
	}
	
	/**
	 * Set the eventName parameter which is used to send the event name (or group name) to the server.
	 * 
	 * @param eventName {String} the name of the event.
	 * @return RequestParameters object with the event name inserted.
	 */
	public RequestParameters setEventName(String eventName) {
		this.eventName = eventName;
		return this;
	}
	
	/**
	 * Set the groupName parameter which is used to send group name to the server.
	 *
	 * @param groupName {String} the name of the group to be create
	 * @return RequestParameters object with the group name inserted.
	 */
	public RequestParameters setGroupName(String groupName) {
		this.groupName = groupName;
		return this;
	}

	/**
	 * Set the userToken parameter which is used to send user's identity to the server.
	 * 
	 * @param userToken {String} the token representing user's identity.
	 * @return RequestParameters object with the user's token inserted.
	 */
	public RequestParameters setUserToken(String userToken) {
		this.userToken = userToken;
		return this;
	}
	
	/**
	 * Set the place parameter which is used to send the place information to the server.
	 * 
	 * @param place {String} the place where the event takes place.
	 * @return RequestParameters object with the event's place inserted.
	 */
	public RequestParameters setPlace(String place) {
		this.place = place;
		return this;
	}
	
	/**
	 * Set the dates parameter which is used to send an event's possible dates to the server.
	 * 
	 * @param dates {List<Long>} an array of long which contains the event's possible dates.
	 * @return RequestParameters object with the event's possible dates inserted.
	 */
	public RequestParameters setDates(List<Long> dates) {
		// Stored as given; passing null replaces the empty default, and getDates would then return
		// null.
		this.dates = dates;
		return this;
	}
	
	/**
	 * Set the facebook token which is used to authenticate the user.
	 * 
	 * @param token {String} the token used to inquire facebook web services to authenticate a user.
	 * @return RequestParameters object with the token inserted.
	 */
	public RequestParameters setFacebookToken(String token) {
		this.fbToken = token;
		return this;
	}
	
	/**
	 * Set the facebook id which is used to authenticate the user.
	 * 
	 * @param id {String} the id used to validate the facebook token.
	 * @return RequestParameters object with the id inserted.
	 */
	public RequestParameters setFacebookID(String id) {
		this.fbID = id;
		return this;
	}	
	
	/**
	 * Set the firstname which is used to initialize the client app.
	 * 
	 * @param firstName {String} the first name used to initialize the client app.
	 * @return RequestParameters object with the first name inserted.
	 */
	public RequestParameters setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}
	
	/**
	 * Set the lastname which is used to initialize the client app.
	 * 
	 * @param lastName {String} the last name used to initialize the client app.
	 * @return RequestParameters object with the last name inserted.
	 */
	public RequestParameters setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}
	
	/**
	 * Set the userID parameter which is used to send the user id to the server.
	 * 
	 * @param userID {int} the id of the user.
	 * @return RequestParameters object with the user id inserted.
	 */
	public RequestParameters setUserID(int userID) {
		this.userID = userID;
		return this;
	}
	
	/**
	 * Set the required_name list parameter which specify the id of all the user which have to send the name parameter (first and last) to the server.
	 * 
	 * @param list {List<Integer>} the list of users need to respond with the full name parameter to the current request.
	 * @return RequestParameters object with the full name list inserted.
	 */
	public RequestParameters setListRequiredNames(List<Integer> list) {
		// Stored as given, so passing null here replaces the empty default.
		this.nameRequiredList = list;
		return this;
	}
	
	public RequestParameters setGoogleToken(String token) {
		this.googleToken = token;
		return this;
	}
	
	public RequestParameters setCode(int code) {
		this.code = code;
		return this;
	}

	public RequestParameters setHour(int hour) {
		this.mHour = hour;
		return this;
	}

	public RequestParameters setMinute(int minute) {
		this.mMinute = minute;
		return this;
	}

	public RequestParameters setDescription(String description) {
		this.mDescription = description;
		return this;
	}

	/** GETTER METHODS **/
	
	/**
	 * Return the list of the username from the list request
	 * @return {List<String>} the list of string with all the username
	 */
	public List<String> getUsernameList() {
		return this.usernameList;
	}
	
	/**
	 * Return the username used to sent the request that will return the assigned code to unlock the group.
	 * @return {String} the username specified in the request.
	 */
	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Return the event id contained into the RequestParameter object.
	 * @return int which identify the event id, -1 if it hasn't been inserted.
	 */
	public int getEventID() {
		return this.eventID;
	}
	
	/**
	 * Return the event/group name contained into the RequestParameter object.
	 * @return String which contains the event/group name, null if it hasn't been inserted.
	 */
	public String getEventName() {
		return this.eventName;
	}
	
	/**
	 * Return the user's token contained into the RequestParameter object.
	 * @return String which contains the user's token, null if it hasn't been inserted.
	 */
	public String getUserToken() {
		return this.userToken;
	}
	
	/**
	 * Return the place contained into the RequestParameter object.
	 * @return String which contains the place of the event, null if it hasn't been inserted.
	 */
	public String getPlace() {
		return this.place;
	}
	
	/**
	 * Return the dates contained into the RequestParameter object.
	 * @return List<Long> which contains the dates of the event, empty if it hasn't been inserted.
	 */
	public List<Long> getDates() {
		return this.dates;
	}
	
	/**
	 * Return the facebook token contained into the RequestParameter object. 
	 * @return String which contains the facebook token to use to authenticate the user, null if not present.
	 */
	public String getFacebookToken() {
		return this.fbToken;
	}
	
	/**
	 * Return the facebook id contained into the RequestParameter object.
	 * @return String the facebook id, null if not present.
	 */
	public String getFacebookID() {
		return this.fbID;
	}

	/**
	 * Return the first name use to initialize the client app.
	 * @return String null is not present, the firstname otherwise.
	 */
	public String getFirstName() {
		return this.firstName;
	}
	
	/**
	 * Return the last name use to initialize the client app.
	 * @return String null is not present, the lastname otherwise.
	 */
	public String getLastName() {
		return this.lastName;
	}
	
	/**
	 * Return the user id.
	 * @return int the user id.
	 */
	public int getUserID() {
		return this.userID;
	}
	
	/**
	 * Return the id of the group.
	 * @return int the group id
	 */
	public int getGroupID() {
		return this.groupID;
	}
	
	/**
	 * Return the group name
	 * @return String return the group name param
	 */
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * Return the list of required names.
	 * @return List of required names list, empty if not present.
	 */
	public List<Integer> getListRequiredNames() {
		return this.nameRequiredList;
	}
	
	public String getGoogleToken() {
		return this.googleToken;
	}
	
	public int getCode() {
		return this.code;
	}

	public int getHour() {
		return this.mHour;
	}
	
	public int getMinute() {
		return this.mMinute;
	}

	public String getDescription() {
		return this.mDescription;
	}
}
