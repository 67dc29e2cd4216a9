package core;

/**
 * Holds either the names returned by Facebook or an error code, never both: the name constructor
 * leaves errorCode at -1 and the error constructor leaves both names null.
 */
public class FacebookResponse {
	private String firstName = null;
	private String lastName = null;
	/**
	 * -1 is the "no error" marker that isValid checks, so no ErrorCode value may ever be -1.
	 */
	private int errorCode = -1;
	
	/**
	 * Constructor which sets firstName and lastName, leaving errorCode at -1 (no error).
	 * @param firstName the first name, may be null.
	 * @param lastName the last name, may be null.
	 */
	public FacebookResponse(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	/**
	 * Constructor which sets only the errorCode to a specific value.
	 * @param errorCode the error code of the failed response.
	 */
	public FacebookResponse(int errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Return if this object is valid or not.
	 * @return boolean indicating if this Facebook reponse is valid or not.
	 */
	public boolean isValid() {
		// Validity depends only on errorCode; a valid response can still carry null names when
		// Facebook omitted them.
		if(errorCode == -1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Return the firstName in this object.
	 * @return string with the firstname in this object, null if it isn't present.
	 */
	public String getFirstName() {
		return this.firstName;
	}
	
	/**
	 * Return the lastName in this object.
	 * @return string with the lastname in this object, null if it isn't present.
	 */
	public String getLastName() {
		return this.lastName;
	}
	
	/**
	 * Return the errorCode, the default value is -1, otherwise it contains one of the defined error code.
	 * @return integer with the error code, -1 it doesn't represent any error.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
