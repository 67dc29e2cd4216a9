package core.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.executor.event.UserEventListExecutor;

import org.junit.Test;

/**
 * checkToken's three answers, through an executor that calls it.
 */
public class AbstractExecutorTest {

	@Test
	public void checkTokenRejectsWrongTokenAndUnconfirmedNameAndAcceptsRightToken() throws Exception {
		Fixture confirmed = Fixture.user(true);
		Fixture unconfirmed = Fixture.user(false);

		// A real token of another user gives 14: the token must belong to the id sent.
		assertEquals("{\"error_code\":14}", new UserEventListExecutor().execute(
				confirmed.request().put("token", unconfirmed.token).toString()));
		// An unconfirmed name gives 10 even with the right token.
		assertEquals("{\"error_code\":10}", new UserEventListExecutor().execute(
				unconfirmed.request().toString()));
		assertTrue(new UserEventListExecutor().execute(confirmed.request().toString())
				.contains("\"event_list\":[]"));
	}
}
