/*
 * Checked exception that executors turn into a name-not-confirmed error response.
 */
package core.exception;

public class NameNotConfirmedException extends Exception {

	private static final long serialVersionUID = 1L;

	
	@Override
	public String toString() {
		
		return "";
	}
}
