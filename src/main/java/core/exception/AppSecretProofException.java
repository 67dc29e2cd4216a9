/*
 * Checked exception whose toString always returns one fixed Italian message.
 */
package core.exception;

public class AppSecretProofException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	@Override
	public String toString() {
		
		return "Impossibile calcolare l'appsecret_proof.";
	}
}
