/*
 * Thrown by connect() when loading the driver or opening the connection fails.
 */
package core.exception;

public class DatabaseConnectionException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	@Override
	public String toString() {
		
		return "Impossibile connettersi al database.";
	}
}
