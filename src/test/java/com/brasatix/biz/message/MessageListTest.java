package com.brasatix.biz.message;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class MessageListTest extends AppTestBase {

	/** A right-to-left swipe across the list row showing the text. */
	static void swipeLeft(String text) {
		View row = Host.find(text);
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() * 0.9f, to = list.getWidth() * 0.2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
		Host.idle(0.5);
	}

	@Test
	public void aSwipeDeletesOneAndClearAllDeletesWhatTheFilterShows() throws Exception {
		server.bridge().putRecord("<M D='503|-|Dispatch|" + (System.currentTimeMillis() - 3 * 86400000L) + "|Old news|Last week'/>");
		startAndLogIn("1111");
		tap("3 Messages");
		swipeLeft("Parts");
		tap("Delete");
		await("Parts deleted here and on the server", () -> !onScreen("\"Parts\"") && !server.bridge().hasRecord("M", "502"));

		tap("Latest");
		await("today's only", () -> onScreen("\"Welcome\"") && !onScreen("\"Old news\""));
		tap("Clear all");
		tap("Yes");
		await("today's deleted", () -> !onScreen("\"Welcome\"") && !server.bridge().hasRecord("M", "501"));
		tap("#5004");
		tap("1 Message");
		await("the older one stays", () -> onScreen("\"Old news\""));
		assertTrue(server.bridge().hasRecord("M", "503"));
	}
}
