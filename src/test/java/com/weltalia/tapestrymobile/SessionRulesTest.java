/*
 * Checks the session's role flags, school flags and user switching by replacing the user JSON and
 * asserting what each accessor returns. Each test assigns session.userJson directly, so every
 * assertion depends on the JSON set just before it. The first assertions show the starting
 * session: a parent account without manager rights or publishing.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SessionRulesTest extends AppTestBase {

	/**
	 * Parses the given text so a test can replace the whole user record in one assignment.
	 */
	static JSONObject user(String json) throws Exception {
		return new JSONObject(json);
	}

	@Test
	public void roleFlagsAndTheirDefaults() throws Exception {
		assertTrue(session.isParent());
		assertFalse(session.isManager());
		assertFalse(session.publishingEnabled());
		session.userJson = user("{}");
		assertFalse(session.isParent());
		assertFalse(session.publishingEnabled());
		// A numeric 1 turns IsParent on, but the string "yes" leaves isManager false.
		session.userJson = user("{\"IsParent\":1,\"IsManager\":\"yes\"}");
		assertTrue(session.isParent());
		assertFalse(session.isManager());
	}

	@Test
	public void publishingFollowsRoleAndTheSchoolsApprovalFlags() throws Exception {
		session.userJson = user("{\"IsParent\":0,\"IsManager\":1,\"_currentSchool\":{\"obsRequiresApproval\":1}}");
		assertTrue(session.publishingEnabled());
		// Staff who are neither parent nor manager can't publish once the school requires
		// approval. The parent in the next case can, because parentObsRequiresApproval is 0.
		session.userJson = user("{\"IsParent\":0,\"IsManager\":0,\"_currentSchool\":{\"obsRequiresApproval\":1,\"parentObsRequiresApproval\":0}}");
		assertFalse(session.publishingEnabled());
		session.userJson = user("{\"IsParent\":1,\"IsManager\":0,\"_currentSchool\":{\"obsRequiresApproval\":1,\"parentObsRequiresApproval\":0}}");
		assertTrue(session.publishingEnabled());
	}

	@Test
	public void schoolFlagsAreFalseWhenMissingOrUnreadable() throws Exception {
		session.userJson = user("{\"_currentSchool\":{}}");
		assertFalse(session.assessmentsDisabled());
		assertFalse(session.canChunkUploads());
		assertFalse(session.storesMediaOnDevice());
		assertEquals("", session.getApiUrl());
		assertEquals("", session.getLoginKey());
		// A non-boolean string reads as false, while boolean true turns the other two flags on.
		session.userJson = user("{\"_currentSchool\":{\"assessmentsDisabled\":\"maybe\",\"CanChunkUploads\":true,\"mobileStoreMediaOnDevice\":true}}");
		assertFalse(session.assessmentsDisabled());
		assertTrue(session.canChunkUploads());
		assertTrue(session.storesMediaOnDevice());
		session.userJson = user("{\"_currentSchool\":{\"assessmentsDisabled\":true}}");
		assertTrue(session.assessmentsDisabled());
	}

	@Test
	public void userChangesOnlyForAnotherUserOrSchool() {
		// setUser reports true only when the user id or the school id differs from the stored
		// pair, so repeating 7 and 12 gives false.
		assertTrue(session.setUser(7, 12));
		assertFalse(session.setUser(7, 12));
		assertTrue(session.setUser(7, 13));
		session.reset();
		assertEquals(0, session.userId);
	}
}
