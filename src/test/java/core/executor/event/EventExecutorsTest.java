package core.executor.event;

import static org.junit.Assert.assertEquals;

import core.executor.Fixture;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EventExecutorsTest {
	private final Fixture me;

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own user.
	 */
	public EventExecutorsTest() throws Exception {
		me = Fixture.user(true);
	}

	/**
	 * Returns the new event's id; an error reply has no event_id, so getInt throws.
	 */
	private static int createEvent(Fixture user, String name) {
		return new JSONObject(new CreateEventExecutor().execute(
				user.request().put("event_name", name).toString())).getInt("event_id");
	}

	/**
	 * For queries that return one number, such as COUNT(*).
	 */
	private static int count(String sql) throws Exception {
		try (Connection conn = Fixture.connect(); Statement statement = conn.createStatement()) {
			ResultSet result = statement.executeQuery(sql);
			result.next();
			return result.getInt(1);
		}
	}

	@Test
	public void createEventRepliesWithTheEventAndLinksTheCreator() throws Exception {
		JSONObject reply = new JSONObject(new CreateEventExecutor().execute(
				me.request().put("event_name", "Dinner").toString()));

		assertEquals("Dinner", reply.getString("event_name"));
		int eventID = reply.getInt("event_id");
		// Creating links the creator, and the creator's event list is stamped with the last_update
		// sent back.
		assertEquals(1, count("SELECT COUNT(*) FROM user_event WHERE user_id=" + me.id + " AND event_id=" + eventID));
		assertEquals(1, count("SELECT COUNT(*) FROM user_cache WHERE user_id=" + me.id
				+ " AND event_list_last_update=" + reply.getLong("last_update")));
	}

	@Test
	public void userEventListShowsOnlyMyEvents() throws Exception {
		int mine = createEvent(me, "Mine");
		// Another user's event must not appear in my list.
		createEvent(Fixture.user(true), "Theirs");

		JSONArray list = new JSONObject(new UserEventListExecutor().execute(me.request().toString()))
				.getJSONArray("event_list");

		assertEquals(1, list.length());
		assertEquals(mine, list.getJSONObject(0).getInt("event_id"));
		assertEquals("Mine", list.getJSONObject(0).getString("event_name"));
	}

	@Test
	public void eventInfoShowsPlaceScheduleAndDescriptionAfterTheirUpdates() {
		int eventID = createEvent(me, "Trip");
		// The same JSONObject is reused: each put adds to it, so later requests still carry place
		// and description.
		JSONObject request = me.request().put("event_id", eventID);

		assertEquals("{\"code\":0}", new UpdatePlaceExecutor().execute(request.put("place", "Lake").toString()));
		assertEquals("{\"code\":0}", new UpdateDescriptionExecutor().execute(
				request.put("description", "Bring boots").toString()));
		assertEquals("{\"code\":0}", new UpdateScheduleExecutor().execute(
				request.put("hour", 9).put("minute", 30).toString()));
		// A fresh request with only event_id.
		JSONObject info = new JSONObject(new EventInfoExecutor().execute(me.request().put("event_id", eventID).toString()));

		assertEquals("Lake", info.getString("place"));
		assertEquals("Bring boots", info.getString("description"));
		assertEquals(9, info.getInt("hour"));
		assertEquals(30, info.getInt("minute"));
	}

	@Test
	public void datesSetByUpdateDatesAreShownByAvailability() {
		int eventID = createEvent(me, "Party");
		// An integer and a number in exponent form, as clients send them.
		String request = me.request().put("event_id", eventID).toString()
				.replaceFirst("\\}$", ",\"dates\":[1734000000000,1.7352E12]}");

		assertEquals(0, new JSONObject(new UpdateDatesExecutor().execute(request)).getInt("code"));
		JSONArray dates = new JSONObject(new AvailabilityExecutor().execute(
				me.request().put("event_id", eventID).toString())).getJSONArray("dates");

		assertEquals(2, dates.length());
		Set<String> days = new HashSet<String>();
		for (int i = 0; i < dates.length(); i++) {
			assertEquals(me.id, dates.getJSONObject(i).getInt("id"));
			days.add(new Date(dates.getJSONObject(i).getLong("date")).toString());
		}
		// 1.7352E12 is 1735200000000 ms; compared as local dates, not milliseconds, so only the
		// day of each value has to survive.
		assertEquals(new HashSet<String>(Arrays.asList(
				new Date(1734000000000L).toString(), new Date(1735200000000L).toString())), days);
	}

	@Test
	public void joinEventAddsKnownUsersAndSkipsUnknownOnesAndOneself() throws Exception {
		Fixture friend = Fixture.user(true);
		int eventID = createEvent(me, "Match");

		String reply = new JoinEventExecutor().execute(me.request().put("event_id", eventID)
				.put("username_list", new JSONArray().put(friend.username).put("nobody-" + eventID).put(me.username))
				.toString());

		assertEquals("{\"code\":0}", reply);
		// 2 rows: me from creation plus the friend; the unknown name and the repeated me add none.
		assertEquals(2, count("SELECT COUNT(*) FROM user_event WHERE event_id=" + eventID));
		assertEquals(1, count("SELECT COUNT(*) FROM user_event WHERE event_id=" + eventID + " AND user_id=" + friend.id));
	}

	@Test
	public void joinEventGroupAddsTheGroupMembers() throws Exception {
		Fixture first = Fixture.user(true);
		Fixture second = Fixture.user(true);
		// Group rows are written directly; me is not a member, yet the join still succeeds.
		int groupID = Fixture.sql("INSERT INTO eo_group (group_name) VALUES ('Team')");
		Fixture.sql("INSERT INTO user_group (user_id, group_id) VALUES (?, ?), (?, ?)", first.id, groupID, second.id, groupID);
		int eventID = createEvent(me, "Meeting");

		assertEquals("{\"code\":0}", new JoinEventGroupExecutor().execute(
				me.request().put("event_id", eventID).put("group_id", groupID).toString()));

		// 3 = me plus the two members.
		assertEquals(3, count("SELECT COUNT(*) FROM user_event WHERE event_id=" + eventID));
		assertEquals(2, count("SELECT COUNT(*) FROM user_event WHERE event_id=" + eventID
				+ " AND user_id IN (" + first.id + "," + second.id + ")"));
	}

	@Test
	public void invalidEventNameAndUserNotLinkedToTheEventAreRefused() throws Exception {
		assertEquals("{\"error_code\":2}", new CreateEventExecutor().execute(
				me.request().put("event_name", "").toString()));

		int othersEvent = createEvent(Fixture.user(true), "Private");
		// 9: the event exists but me is not linked to it.
		assertEquals("{\"error_code\":9}", new EventInfoExecutor().execute(
				me.request().put("event_id", othersEvent).toString()));
	}
}
