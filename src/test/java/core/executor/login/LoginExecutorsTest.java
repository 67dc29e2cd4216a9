package core.executor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import core.executor.Fixture;
import core.executor.event.UserEventListExecutor;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Logins through the sign-in stand-in of stubs/, whose accounts are in stubs/accounts.txt.
 */
public class LoginExecutorsTest {

	/**
	 * 13 characters in all; a 3-character username gets error 7 below.
	 */
	private static String newUsername() {
		return "user_" + UUID.randomUUID().toString().substring(0, 8);
	}

	private static JSONObject facebookLogin(String token, String facebookID) {
		return new JSONObject(new FacebookLoginExecutor().execute(
				new JSONObject().put("fb_token", token).put("fb_id", facebookID).toString()));
	}

	private static JSONObject googleLogin(String token) {
		return new JSONObject(new GoogleLoginExecutor().execute(
				new JSONObject().put("google_token", token).toString()));
	}

	private static String nameConfirm(JSONObject login, String firstName, String username) {
		return new NameConfirmExecutor().execute(new JSONObject().put("id", login.getInt("id"))
				.put("token", login.getString("token")).put("first_name", firstName)
				.put("last_name", "Rossi").put("username", username).toString());
	}

	@Test
	public void facebookLoginOfANewAccountThenNameConfirmThenLoginAgain() throws Exception {
		// Removes the account an earlier run created, so the first login is new again and answers
		// 1.
		Fixture.sql("DELETE b, f FROM base_user b JOIN fb_user f ON b.id=f.eo_id WHERE f.fb_id='100001'");

		JSONObject first = facebookLogin("fb-token-anna", "100001");
		// Code 1 marks a new account; the names come from the sign-in service.
		assertEquals(1, first.getInt("code"));
		assertEquals("Anna", first.getString("first_name"));
		assertEquals("Rossi", first.getString("last_name"));
		String username = newUsername();
		// nameConfirm may change the first name; the next login returns Annetta, not Anna.
		assertEquals("{\"code\":0}", nameConfirm(first, "Annetta", username));

		JSONObject again = facebookLogin("fb-token-anna", "100001");
		assertEquals(0, again.getInt("code"));
		assertEquals(first.getInt("id"), again.getInt("id"));
		assertEquals("Annetta", again.getString("first_name"));
		assertEquals(username, again.getString("username"));
		// Each login issues a new token, and the new one is accepted below.
		assertNotEquals(first.getString("token"), again.getString("token"));
		assertEquals("{\"event_list\":[]}", new UserEventListExecutor().execute(
				new JSONObject().put("id", again.getInt("id")).put("token", again.getString("token")).toString()));
	}

	@Test
	public void googleLoginOfANewAccountThenNameConfirmThenLoginAgain() throws Exception {
		// Removes the account an earlier run created, so the first login answers 1.
		Fixture.sql("DELETE b, g FROM base_user b JOIN google_user g ON b.id=g.eo_id WHERE g.google_id='200001'");

		JSONObject first = googleLogin("g-token-luca");
		assertEquals(1, first.getInt("code"));
		assertEquals("Luca", first.getString("first_name"));
		assertEquals("Bianchi", first.getString("last_name"));
		String username = newUsername();
		assertEquals("{\"code\":0}", nameConfirm(first, "Luca", username));

		JSONObject again = googleLogin("g-token-luca");
		assertEquals(0, again.getInt("code"));
		assertEquals(first.getInt("id"), again.getInt("id"));
		// The stored last name wins on later logins: Rossi from nameConfirm, not the service's
		// Bianchi.
		assertEquals("Rossi", again.getString("last_name"));
		assertEquals(username, again.getString("username"));
	}

	@Test
	public void autoLoginRenewsAPassedTokenAndThenAcceptsTheNewOne() throws Exception {
		Fixture user = Fixture.user(true);

		// The fixture's token is renewed: code 2 with a new token; then the new token gives 0 and
		// the old one 14.
		JSONObject renewed = new JSONObject(new AutoLoginExecutor().execute(user.request().toString()));
		assertEquals(2, renewed.getInt("code"));

		assertEquals("{\"code\":0}", new AutoLoginExecutor().execute(
				user.request().put("token", renewed.getString("token")).toString()));
		assertEquals("{\"error_code\":14}", new AutoLoginExecutor().execute(user.request().toString()));
	}

	@Test
	public void signInServicesRefusalsAreReported() {
		// 12: a token the service rejects; 13: a good token sent with another fb_id.
		assertEquals(12, facebookLogin("fb-token-nobody", "100001").getInt("error_code"));
		assertEquals(13, facebookLogin("fb-token-anna", "100002").getInt("error_code"));
		assertEquals(16, googleLogin("g-token-elsewhere").getInt("error_code"));
	}

	@Test
	public void badNamesAndTakenUsernamesAreRefused() throws Exception {
		Fixture taken = Fixture.user(true);
		// nameConfirm needs only id and token, so an unconfirmed fixture user serves.
		JSONObject login = Fixture.user(false).request();

		// Empty first name gives 1, a 3-character username 7, a taken one 17.
		assertEquals("{\"error_code\":1}", nameConfirm(login, "", newUsername()));
		assertEquals("{\"error_code\":7}", nameConfirm(login, "Anna", "abc"));
		assertEquals("{\"error_code\":17}", nameConfirm(login, "Anna", taken.username));
	}

	@Test
	public void autoLoginBeforeNameConfirmIsRefused() throws Exception {
		// An unconfirmed user gets 10, not a renewed token.
		assertEquals("{\"error_code\":10}", new AutoLoginExecutor().execute(Fixture.user(false).request().toString()));
	}
}
