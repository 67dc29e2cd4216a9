package core.executor.friend;

import static org.junit.Assert.assertEquals;

import core.executor.Fixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FriendExecutorsTest {
	private final Fixture a;
	private final Fixture b;

	/**
	 * JUnit makes a new instance per test, so each test starts with two fresh users.
	 */
	public FriendExecutorsTest() throws Exception {
		a = Fixture.user(true);
		b = Fixture.user(true);
	}

	/**
	 * Code 3 sends or accepts a request, 4 cancels it; other values give error 0.
	 */
	private static String request(Fixture from, Fixture to, int code) {
		return new FriendRequestExecutor().execute(
				from.request().put("username", to.username).put("code", code).toString());
	}

	private static JSONArray pending(Fixture user) {
		return new JSONObject(new PendingFriendRequestExecutor().execute(user.request().toString()))
				.getJSONArray("pending_friends");
	}

	private static JSONArray friends(Fixture user) {
		return new JSONObject(new FriendListExecutor().execute(user.request().toString()))
				.getJSONArray("confirmed_friends");
	}

	@Test
	public void aRequestShowsInThePendingListOfTheOtherUser() {
		assertEquals("{\"code\":0}", request(a, b, 3));

		JSONArray pending = pending(b);
		assertEquals(1, pending.length());
		assertEquals(a.id, pending.getJSONObject(0).getInt("id"));
		assertEquals(a.username, pending.getJSONObject(0).getString("username"));
		assertEquals(0, pending(a).length());
	}

	@Test
	public void acceptingARequestMakesBothFriends() {
		request(a, b, 3);

		// b answering a's pending request with code 3 accepts it: reply code 5 with a's profile.
		JSONObject reply = new JSONObject(request(b, a, 3));

		assertEquals(5, reply.getInt("code"));
		assertEquals(a.id, reply.getInt("id"));
		assertEquals("Test User", reply.getString("full_name"));
		assertEquals(a.username, reply.getString("username"));
		assertEquals(b.id, friends(a).getJSONObject(0).getInt("id"));
		assertEquals(a.id, friends(b).getJSONObject(0).getInt("id"));
		assertEquals(0, pending(b).length());
	}

	@Test
	public void cancellingARequestRemovesItFromThePendingList() {
		request(a, b, 3);

		// Code 4 from the receiver cancels; no friendship follows.
		assertEquals("{\"code\":0}", request(b, a, 4));

		assertEquals(0, pending(b).length());
		assertEquals(0, friends(a).length());
	}

	@Test
	public void unknownUsernameOneselfAndOtherCodesAreRefused() {
		assertEquals("{\"error_code\":18}", new FriendRequestExecutor().execute(
				a.request().put("username", "nobody-" + a.id).put("code", 3).toString()));
		// A request to oneself gives 7.
		assertEquals("{\"error_code\":7}", request(a, a, 3));
		assertEquals("{\"error_code\":0}", request(a, b, 5));
	}
}
