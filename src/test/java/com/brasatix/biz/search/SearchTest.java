/*
 * Exercises search in two ways. A typed query shows matching jobs and messages, and a result opens
 * its record. Then the suggestion provider is queried directly through the ContentResolver, and
 * the suggestion's intent data is replayed as a search intent to open that job.
 */
package com.brasatix.biz.search;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.AppTestBase;

import console.Host;

public class SearchTest extends AppTestBase {

	@Test
	public void aSearchListsMatchesAndASuggestionOpensItsRecord() throws Exception {
		startAndLogIn("1111");
		// "depot" matches the Depot job and the Parts message, whose text mentions the depot.
		Host.search("depot");
		await("the results", () -> onScreen("Search results") && onScreen("\"Depot\"") && onScreen("\"Parts\""));
		tap("Parts");
		await("the messages", () -> onScreen("Pick up the filter kit at the depot."));

		// Uses the standard search_suggest_query path with "boiler" as the query; one suggestion
		// is expected.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.brasatix.biz.search.SearchDataProvider/search_suggest_query/boiler"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Boiler repair", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Rebuilds the intent a tapped suggestion gives: its data URI plus its extra data under
		// EXTRA_DATA_KEY.
		Host.search(new Intent().setData(Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
				.putExtra(SearchManager.EXTRA_DATA_KEY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
		await("the job", () -> onScreen("Boiler repair") && !onScreen("Pick up the filter kit"));
	}
}
