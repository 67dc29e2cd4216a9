package core.executor.group;

import static org.junit.Assert.assertEquals;

import core.executor.Fixture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GroupExecutorsTest {
	private final Fixture me;

	/**
	 * JUnit makes a new instance per test, so each test gets its own creator.
	 */
	public GroupExecutorsTest() throws Exception {
		me = Fixture.user(true);
	}

	private static int createGroup(Fixture user, String name) {
		return new JSONObject(new CreateGroupExecutor().execute(
				user.request().put("group_name", name).toString())).getInt("group_id");
	}

	/**
	 * Asks as me, so me must be a member; otherwise the reply is error 19 and getJSONArray throws.
	 */
	private Set<Integer> members(int groupID) {
		JSONArray participants = new JSONObject(new GroupMembersExecutor().execute(
				me.request().put("group_id", groupID).toString())).getJSONArray("participants");
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < participants.length(); i++) {
			ids.add(participants.getJSONObject(i).getInt("id"));
		}
		return ids;
	}

	@Test
	public void createGroupRepliesWithTheGroupAndMakesTheCreatorAMember() {
		JSONObject reply = new JSONObject(new CreateGroupExecutor().execute(
				me.request().put("group_name", "Climbers").toString()));

		assertEquals("Climbers", reply.getString("group_name"));
		// The creator is the only member of a new group.
		assertEquals(Collections.singleton(me.id), members(reply.getInt("group_id")));
	}

	@Test
	public void userGroupListShowsOnlyMyGroups() throws Exception {
		int mine = createGroup(me, "Mine");
		createGroup(Fixture.user(true), "Theirs");

		JSONArray list = new JSONObject(new UserGroupListExecutor().execute(me.request().toString()))
				.getJSONArray("group_list");

		assertEquals(1, list.length());
		assertEquals(mine, list.getJSONObject(0).getInt("group_id"));
		assertEquals("Mine", list.getJSONObject(0).getString("group_name"));
	}

	@Test
	public void groupMembersShowsNamesOfEveryMember() throws Exception {
		Fixture other = Fixture.user(true);
		int groupID = createGroup(me, "Band");
		// other is added straight into user_group, not through JoinGroupExecutor.
		Fixture.sql("INSERT INTO user_group (user_id, group_id) VALUES (?, ?)", other.id, groupID);

		JSONArray participants = new JSONObject(new GroupMembersExecutor().execute(
				me.request().put("group_id", groupID).toString())).getJSONArray("participants");

		assertEquals(2, participants.length());
		// Member order is not relied on, so other's entry is picked by id.
		JSONObject member = participants.getJSONObject(participants.getJSONObject(0).getInt("id") == other.id ? 0 : 1);
		assertEquals(other.id, member.getInt("id"));
		assertEquals("Test User", member.getString("full_name"));
		assertEquals(other.username, member.getString("username"));
	}

	@Test
	public void joinGroupAddsKnownUsersAndSkipsUnknownOnesAndOneself() throws Exception {
		Fixture other = Fixture.user(true);
		int groupID = createGroup(me, "Choir");

		// The unknown username and the creator, already a member, are skipped without an error.
		assertEquals("{\"code\":0}", new JoinGroupExecutor().execute(me.request().put("group_id", groupID)
				.put("username_list", new JSONArray().put(other.username).put("nobody-" + groupID).put(me.username))
				.toString()));

		Set<Integer> expected = new HashSet<Integer>();
		expected.add(me.id);
		expected.add(other.id);
		// A Set hides duplicate rows, so this checks who the members are, not how many rows exist.
		assertEquals(expected, members(groupID));
	}

	@Test
	public void emptyGroupNameAndMembersOfAGroupOfOthersAreRefused() throws Exception {
		assertEquals("{\"error_code\":2}", new CreateGroupExecutor().execute(
				me.request().put("group_name", "").toString()));

		int othersGroup = createGroup(Fixture.user(true), "Closed");
		// 19: the group exists but me is not a member.
		assertEquals("{\"error_code\":19}", new GroupMembersExecutor().execute(
				me.request().put("group_id", othersGroup).toString()));
	}
}
