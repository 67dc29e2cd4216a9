/*
 * Checked exception whose text says, in Italian, that one or more required fields are missing;
 * executors map it to the missing-field error code.
 */
package core.exception;

public class RequiredFieldNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	@Override
	public String toString() {
		
		return "Uno o più campi obbligatori non sono presenti.";
	}
}
