/*
 * Drives the message list through the UI against the stub server. A swipe deletes one message,
 * then the Latest filter narrows the list and Clear all deletes only what that filter shows. Each
 * deletion is checked both on screen and in the server's records.
 */
package com.brasatix.biz.message;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class MessageListTest extends AppTestBase {

	@Test
	public void aSwipeDeletesOneAndClearAllDeletesWhatTheFilterShows() throws Exception {
		// Message 503 is dated three days back, so Latest hides it and Clear all must leave it.
		server.bridge().putRecord("<M D='503|-|Dispatch|" + (System.currentTimeMillis() - 3 * 86400000L) + "|Old news|Last week'/>");
		// Welcome sent now, so it is today's even just after midnight (the sample data's is two hours old).
		server.bridge().putRecord("<M D='501|-|Dispatch|" + System.currentTimeMillis() + "|Welcome|Your jobs for today are ready.'/>");
		startAndLogIn("1111");
		tap("3 Messages");
		assertTrue("a swipe to the left across Parts", Host.swipe(true, "Parts"));
		tap("Delete");
		// The await pairs the Parts row with record 502: the swipe must remove it on the server as
		// well.
		await("Parts deleted here and on the server", () -> !onScreen("\"Parts\"") && !server.bridge().hasRecord("M", "502"));

		tap("Latest");
		await("today's only", () -> onScreen("\"Welcome\"") && !onScreen("\"Old news\""));
		tap("Clear all");
		tap("Yes");
		await("today's deleted", () -> !onScreen("\"Welcome\"") && !server.bridge().hasRecord("M", "501"));
		// Back in the list, the count reads one message, so only the older one remained.
		tap("#5004");
		tap("1 Message");
		await("the older one stays", () -> onScreen("\"Old news\""));
		assertTrue(server.bridge().hasRecord("M", "503"));
	}
}
