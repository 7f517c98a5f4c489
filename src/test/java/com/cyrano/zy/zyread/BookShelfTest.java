/*
 * Exercises the bookshelf tab of MainActivity from start to finish. Each test seeds the shared
 * server through NetService for a freshly made user, opens the shelf and drives its tabs by
 * clicks. openShelf waits for the first tab's loading dialog to close. showTab taps a tab and
 * polls until both the adapter and the laid-out rows reach the expected count. onServer counts
 * this user's entries in one of the server's JSON arrays, so each deletion is checked both on
 * screen and on the server. setUp resets the static Constants.SHELF_STATE because its value
 * carries over from one opened shelf to the next.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;

import com.google.gson.JsonElement;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

	private Context app;
	private NetService net;
	private String userid;

	@Before
	public void setUp() {
		// Touches the shared server first so it is running before the NetService below or the new
		// user sends any request; the returned instance is not needed here.
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		net = new NetService(app);
		// Every seeding call and onServer's filter use this id, so entries left by other tests'
		// users never count.
		userid = TestSupport.newUser(app);
		// A fresh start of the app: the shelf opens on recently read.
		Constants.SHELF_STATE = 3;
	}

	private void collect(String magitemid) {
		// Only the user id and the issue id matter here; the empty strings fill the remaining
		// parameters, and the callback goes through TestSupport.call.
		TestSupport.call(cb -> net.collectMagazine(userid, magitemid, "", "", "", "", "", cb));
	}

	private MainActivity openShelf() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("tab", "bookshelf");
		// setup() runs the activity through create, start and resume, so the shelf begins loading
		// its first tab at once.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The tab shown first is the one last loaded (Constants.SHELF_STATE): let it load.
		TestSupport.waitFor("the first tab", () -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Taps a shelf tab (0: the one shown) and waits until its view shows that many items. */
	private AbsListView showTab(MainActivity a, int tab, int listId, int count) {
		// Tab 0 keeps whatever tab is already selected, which is how the recently-read tab shown
		// at start is checked without a click.
		if (tab != 0) {
			a.findViewById(tab).performClick();
		}
		AbsListView view = (AbsListView) a.findViewById(listId);
		// Requiring both the adapter count and the child count means the data has arrived and the
		// rows are laid out, so callers can use getChildAt(i) for every i below count.
		TestSupport.waitFor("the tab's list", () -> view.getVisibility() == View.VISIBLE
				&& view.getAdapter() != null && view.getAdapter().getCount() == count
				&& view.getChildCount() == count);
		return view;
	}

	/** How many entries of one of the server's lists belong to this test's user. */
	private int onServer(String list) {
		// Reads under the server's monitor, the same lock deleteRefusedByServerKeepsTheItem takes
		// while it edits the data, so the array is not counted halfway through a change.
		synchronized (TestSupport.server()) {
			int n = 0;
			for (JsonElement e : TestSupport.server().data().getAsJsonArray(list)) {
				// Example: two favorites of this user plus one of another user give 2.
				n += e.getAsJsonObject().get("user_id").getAsString().equals(userid) ? 1 : 0;
			}
			return n;
		}
	}

	/**
	 * Deletes the first row and expects exactly one entry to remain, both in the adapter and on
	 * the server, so callers must start with exactly two items.
	 */
	private void deletesFirst(AbsListView view, int delId, String list) {
		view.getChildAt(0).findViewById(delId).performClick();
		TestSupport.waitFor("the delete", () -> view.getAdapter().getCount() == 1);
		assertEquals(1, onServer(list));
	}

	@Test
	public void eachTabListsOpensAndDeletes() {
		// For "2101" this seeds catalog "21" (first two characters) and the favourite article
		// "21011" (issue id plus "1"); the same pattern holds for "1101".
		for (String issue : new String[] {"2101", "1101"}) {
			TestSupport.call(cb -> net.readedArticle(userid, issue, "", "", "", "", "", cb));
			TestSupport.call(cb -> net.subscribeMagazine(userid, issue, issue.substring(0, 2), cb));
			collect(issue);
			TestSupport.call(cb -> net.collectArticle(userid, issue, "", "", issue + "1", "", cb));
		}
		MainActivity a = openShelf();

		assertTrue(a.findViewById(R.id.recently_read).isSelected());
		AbsListView grid = showTab(a, 0, R.id.gridlistview, 2);
		// The issue read last comes first: 2101 was read before 1101, so row 0 is 1101.
		String[] read = {"1101", "2101"};
		for (int i = 0; i < 2; i++) {
			grid.getChildAt(i).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(BookCoverActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(read[i], started.getStringExtra("magazineid"));
			assertEquals(read[i].substring(0, 2), started.getStringExtra("catalogid"));
			assertEquals("2014-01", started.getStringExtra("sourcenum"));
			// catid is the first character of the issue id, e.g. "1" for "1101", and catalogid is
			// the first two, "11".
			assertEquals(read[i].substring(0, 1), started.getStringExtra("catid"));
		}
		// The recently-read tab offers no delete button.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.delImage).getVisibility());

		grid = showTab(a, R.id.has_faverite_book, R.id.gridlistview, 2);
		deletesFirst(grid, R.id.delImage, "favorites");

		// Subscribed titles list their newest issue.
		grid = showTab(a, R.id.has_subscribe, R.id.gridlistview, 2);
		// Subscribing to 1101 shows 1103 and subscribing to 2101 shows 2103, the newest issue of
		// each catalog.
		for (int i = 0; i < 2; i++) {
			grid.getChildAt(i).performClick();
			assertEquals(new String[] {"1103", "2103"}[i], shadowOf(a).getNextStartedActivity().getStringExtra("magazineid"));
		}
		deletesFirst(grid, R.id.delImage, "subscriptions");

		// Favourite articles use the plain ListView, and the grid is hidden while this tab is
		// shown.
		AbsListView list = showTab(a, R.id.has_faverite_chapter, R.id.listview, 2);
		assertEquals(View.GONE, a.findViewById(R.id.gridlistview).getVisibility());
		String[] itemids = {"11011", "21011"};
		for (int i = 0; i < 2; i++) {
			list.getChildAt(i).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
			// The intent carries the whole article list plus an index, so the tapped article is
			// found by position and not by a single id.
			List<Article> pages = (List<Article>) started.getSerializableExtra("articles");
			assertEquals(itemids[i], pages.get(started.getIntExtra("position", -1)).getItemid());
		}
		deletesFirst(list, R.id.article_del_btn, "article_favorites");
	}

	@Test
	public void magazineCollectedLaterShowsWhenTabOpensAgain() {
		// The first collect happens before the shelf exists; the second happens while it is open.
		collect("1101");
		MainActivity a = openShelf();
		showTab(a, R.id.has_faverite_book, R.id.gridlistview, 1);
		collect("2101");
		// Tapping the same tab again must fetch afresh, so the issue collected later appears as a
		// second item.
		showTab(a, R.id.has_faverite_book, R.id.gridlistview, 2);
	}

	@Test
	public void emptyTabToastsItsMessage() {
		// Clears toasts left by earlier tests so the assertion sees only this shelf's message.
		ShadowToast.reset();
		MainActivity a = openShelf();
		// The tab shown on opening toasts its empty message without being tapped.
		assertEquals("您还没有阅读过任何期刊", ShadowToast.getTextOfLatestToast());
		int[] tabs = {R.id.has_subscribe, R.id.has_faverite_book, R.id.has_faverite_chapter};
		String[] messages = {"您还没有订阅过任何期刊", "您没有收藏的期刊", "您还没有收藏过任何文章"};
		for (int i = 0; i < tabs.length; i++) {
			ShadowToast.reset();
			// Each empty tab toasts its own message, matched by index in messages.
			a.findViewById(tabs[i]).performClick();
			TestSupport.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void deleteRefusedByServerKeepsTheItem() {
		collect("1101");
		MainActivity a = openShelf();
		AbsListView grid = showTab(a, R.id.has_faverite_book, R.id.gridlistview, 1);
		// Removes the user's favourite on the server only, so the delete request is refused while
		// the row stays on screen.
		synchronized (TestSupport.server()) {
			TestSupport.server().data().getAsJsonArray("favorites").asList()
					.removeIf(e -> e.getAsJsonObject().get("user_id").getAsString().equals(userid));
		}
		ShadowToast.reset();
		grid.getChildAt(0).findViewById(R.id.delImage).performClick();
		TestSupport.waitFor("the server's message", () -> ShadowToast.getTextOfLatestToast() != null);
		// The text shown is the server's refusal message, and the local list keeps its one item.
		assertEquals("unknown favourite", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void shelfReopensOnTheLastTabShown() {
		TestSupport.call(cb -> net.subscribeMagazine(userid, "1101", "11", cb));
		showTab(openShelf(), R.id.has_subscribe, R.id.gridlistview, 1);
		// A new activity opens on the subscription tab because showing that tab in the first
		// activity changed the shared shelf state.
		MainActivity again = openShelf();
		AbsListView grid = (AbsListView) again.findViewById(R.id.gridlistview);
		TestSupport.waitFor("the subscribed list", () -> grid.getAdapter().getCount() == 1);
		assertTrue(again.findViewById(R.id.has_subscribe).isSelected());
		assertFalse(again.findViewById(R.id.recently_read).isSelected());
	}
}
