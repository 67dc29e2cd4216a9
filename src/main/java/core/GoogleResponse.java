package core;

/**
 * Holds either the user id and names returned by Google or an error code, never both: the user
 * constructor leaves errorCode at -1 and the error constructor leaves the other fields null.
 */
public class GoogleResponse {
	/**
	 * All three stay null in a response built from an error code, so check isValid before reading
	 * them.
	 */
	private String userID = null;
	private String firstName = null;
	private String lastName = null;
	/**
	 * -1 is the "no error" marker that isValid checks, so no ErrorCode value may ever be -1.
	 */
	private int errorCode = -1;
	
	/**
	 * Constructor which sets the user id, firstName and lastName, leaving errorCode at -1 (no error).
	 * @param userID the Google id of the user.
	 * @param firstName the first name, may be null.
	 * @param lastName the last name, may be null.
	 */
	public GoogleResponse(String userID, String firstName, String lastName) {
		this.userID = userID;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	/**
	 * Constructor which sets only the errorCode to a specific value.
	 * @param errorCode the error code of the failed response.
	 */
	public GoogleResponse(int errorCode) {
		// The user fields stay null here, so the getters of an invalid response return null.
		this.errorCode = errorCode;
	}
	
	/**
	 * Return if this object is valid or not.
	 * @return boolean indicating if this Google reponse is valid or not.
	 */
	public boolean isValid() {
		// Validity depends only on the error code, so a response made with a null userID still
		// counts as valid.
		return errorCode == -1;
	}
	
	/**
	 * Return the errorCode, the default value is -1, otherwise it contains one of the defined error code.
	 * @return integer with the error code, -1 it doesn't represent any error.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Return the Google id of the user.
	 * @return string with the user id, null if it isn't present.
	 */
	public String getUserID() {
		return this.userID;
	}
	
	/**
	 * Return the firstName in this object.
	 * @return string with the firstname in this object, null if it isn't present.
	 */
	public String getUserFirstName() {
		return this.firstName;
	}
	
	/**
	 * Return the lastName in this object.
	 * @return string with the lastname in this object, null if it isn't present.
	 */
	public String getUserLastName() {
		return this.lastName;
	}
}
