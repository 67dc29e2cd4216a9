package core.executor.event;

import static org.junit.Assert.assertEquals;

import core.executor.Fixture;

import java.sql.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AvailabilityExecutorTest {

	@Test
	public void availabilityShowsDatesAndParticipantsOfTheEvent() throws Exception {
		Fixture user = Fixture.user(true);
		// The event, its member link and the availability row are written directly, not through
		// the executors.
		int eventID = Fixture.sql("INSERT INTO events (name) VALUES ('availability')");
		Fixture.sql("INSERT INTO user_event (user_id, event_id) VALUES (?, ?)", user.id, eventID);
		Fixture.sql("INSERT INTO event_availability (userID, eventID, availableDate) VALUES (?, ?, '2026-12-24')",
				user.id, eventID);

		JSONObject reply = new JSONObject(new AvailabilityExecutor().execute(
				user.request().put("event_id", eventID).toString()));

		JSONArray dates = reply.getJSONArray("dates");
		assertEquals(1, dates.length());
		assertEquals(user.id, dates.getJSONObject(0).getInt("id"));
		// Dates come back as epoch milliseconds; Date.valueOf gives local midnight, so both sides
		// use the JVM time zone.
		assertEquals(Date.valueOf("2026-12-24").getTime(), dates.getJSONObject(0).getLong("date"));
		JSONObject participant = reply.getJSONArray("participants").getJSONObject(0);
		assertEquals(user.id, participant.getInt("id"));
		assertEquals("Test User", participant.getString("full_name"));
		assertEquals(user.username, participant.getString("username"));
	}

	@Test
	public void availabilityWithoutEventIdIsMissingField() {
		// Answers 11 rather than a token error, so missing fields are checked before the token.
		assertEquals("{\"error_code\":11}", new AvailabilityExecutor().execute("{\"id\":1,\"token\":\"t\"}"));
	}

	@Test
	public void availabilityWithBodyThatIsNotJsonIsBadRequest() {
		assertEquals("{\"error_code\":0}", new AvailabilityExecutor().execute("not json"));
	}
}
