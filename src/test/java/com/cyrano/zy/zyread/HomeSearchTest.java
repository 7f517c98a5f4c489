/*
 * Drives MainActivity's home tab and search box, and OldPeriodicalActivity's back-issue list,
 * against the shared server, reading results from the laid-out rows. Helpers scroll and wait for
 * nested grids, tap items through performItemClick so the adapter's click listener runs, and read
 * the server's click_count and readlog records through TestSupport.find to confirm the side
 * requests. Some steps idle the main looper so posted work runs. Others poll with
 * TestSupport.waitFor because results arrive later. Later tests check that a recycled row keeps
 * its cached cover, that state survives recreation, and that download marks kept in CacheService
 * are per user.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.zy.zyread.db.CacheService;

import greendroid.widget.AsyncImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home tab, search, back issues and download, driven through the screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

	/**
	 * Set by startMain or by recreation; list() and noResult() look views up on each call, so they
	 * always follow the current activity.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Makes sure the shared server is up before any activity sends requests.
		TestSupport.server();
	}

	private void startMain() {
		// setup() runs create, start and resume, and the home tab starts loading its categories.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.listview);
	}

	private TextView noResult() {
		return (TextView) main.findViewById(R.id.no_result);
	}

	private void search(String words) {
		((EditText) main.findViewById(R.id.searchEditText)).setText(words);
		main.findViewById(R.id.searchBtn).performClick();
		// Runs what the click posted to the main looper; emptySearchOnlyToasts relies on the toast
		// already being shown when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row at this position, once it is laid out, else null. */
	private static View row(ListView lv, int position) {
		// Children are indexed by visible slot: with first visible position 2, position 3 is child
		// 1, and a row scrolled out of view gives an index that returns null.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Scrolls the home list to the category row and waits for its grid to show n magazines. */
	private GridView grid(int position, int n) {
		final ListView lv = list();
		// Scrolling with setSelection makes the row get laid out; the wait then covers both the
		// row existing and its nested GridView holding n items.
		lv.setSelection(position);
		TestSupport.waitFor("row " + position, () -> row(lv, position) != null
				&& ((GridView) row(lv, position).findViewById(R.id.gridView)).getChildCount() == n);
		return (GridView) row(lv, position).findViewById(R.id.gridView);
	}

	private static List<String> names(GridView g) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			names.add(text(g.getChildAt(i), R.id.book_name_view));
		}
		return names;
	}

	private static void tap(AdapterView<?> view, int position) {
		// Passes the child view, position and id, as a real tap would, using the same
		// first-visible offset as row().
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position,
				view.getItemIdAtPosition(position));
	}

	private static int clicks(String magitemid) {
		// The server keeps click_count as a string, so it is parsed before comparing.
		return Integer.parseInt(TestSupport.find("issues", "magitemid", magitemid).get("click_count").getAsString());
	}

	private static void assertCover(Intent intent, String magazineid, String catalogid, String sourcenum, String catid) {
		assertEquals(BookCoverActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(magazineid, intent.getStringExtra("magazineid"));
		assertEquals(catalogid, intent.getStringExtra("catalogid"));
		assertEquals(sourcenum, intent.getStringExtra("sourcenum"));
		assertEquals(catid, intent.getStringExtra("catid"));
	}

	private ActivityController<OldPeriodicalActivity> backIssues(String catalogid, String catid, String name) {
		// The "managzinename" key is used exactly as spelled, since the activity reads its title
		// from that extra.
		Intent intent = new Intent().putExtra("catalogid", catalogid).putExtra("catid", catid).putExtra("managzinename", name);
		ActivityController<OldPeriodicalActivity> c = Robolectric.buildActivity(OldPeriodicalActivity.class, intent).setup();
		final ListView lv = (ListView) c.get().findViewById(R.id.listview);
		// At least one row means the first load of the back-issue list has arrived.
		TestSupport.waitFor("back issues", () -> lv.getChildCount() > 0);
		return c;
	}

	@Test
	public void homeTabListsEveryCategoryWithItsMagazines() {
		startMain();
		// Four rows: the newest-recommendations row plus three categories.
		TestSupport.waitFor("categories", () -> list().getCount() == 4);
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
		GridView newest = grid(0, 10);
		assertEquals("最新推荐", text(row(list(), 0), R.id.channel_name));
		// The newest row holds ten issues, so titles repeat; names are read in grid order.
		assertEquals(Arrays.asList("Home Kitchen", "Travel Notes", "Digital Life", "Tech Weekly", "Poetry Monthly",
				"City Reader", "Home Kitchen", "Travel Notes", "Digital Life", "Tech Weekly"), names(newest));
		String[][] categories = { { "Culture", "City Reader", "Poetry Monthly" }, { "Technology", "Tech Weekly", "Digital Life" },
				{ "Travel & Food", "Travel Notes", "Home Kitchen" } };
		for (int i = 0; i < categories.length; i++) {
			GridView g = grid(i + 1, 2);
			assertEquals(categories[i][0], text(row(list(), i + 1), R.id.channel_name));
			assertEquals(Arrays.asList(categories[i][1], categories[i][2]), names(g));
		}
	}

	@Test
	public void searchFindsMagazinesWhoseNameOrArticleMatches() {
		startMain();
		EditText edit = (EditText) main.findViewById(R.id.searchEditText);
		edit.setText("HOME");
		// Goes through the keyboard's search action rather than the button; "HOME" in capitals
		// still matches "Home Kitchen" and an article title, so matching ignores case.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor("results", () -> list().getChildCount() == 3);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			found.add(text(list().getChildAt(i), R.id.title) + " " + text(list().getChildAt(i), R.id.date));
			assertEquals(View.GONE, list().getChildAt(i).findViewById(R.id.download).getVisibility());
		}
		// Sorted because the order of the results is not part of what is checked.
		Collections.sort(found);
		// "Home Kitchen" by its name, City Reader 2014-01 by its article "Letters from Home"
		assertEquals(Arrays.asList("City Reader 2014-01", "Home Kitchen 2014-02", "Home Kitchen 2014-03"), found);
		assertEquals(View.GONE, noResult().getVisibility());
		// While search results are shown, the home tab is no longer selected.
		assertFalse(main.findViewById(R.id.tab_index).isSelected());
	}

	@Test
	public void emptySearchOnlyToasts() {
		startMain();
		search("");
		assertEquals("您搜索内容为空", ShadowToast.getTextOfLatestToast());
		// An empty query only toasts: the no-result text stays INVISIBLE, not VISIBLE, and the
		// list stays empty.
		assertEquals(View.INVISIBLE, noResult().getVisibility());
		assertEquals(0, list().getCount());
	}

	@Test
	public void searchWithoutMatchShowsNoResultText() {
		startMain();
		search("zebra");
		TestSupport.waitFor("no result", () -> noResult().getVisibility() == View.VISIBLE);
		// The no-result message embeds the searched word.
		assertEquals("未能找到关于 zebra 的内容", noResult().getText().toString());
		assertEquals(0, list().getCount());
	}

	@Test
	public void tappingSearchResultOpensItsCover() {
		startMain();
		search("night market");
		TestSupport.waitFor("result", () -> list().getChildCount() == 1);
		// Reads the count before tapping; the increment is sent by its own request, so the check
		// waits for it.
		int before = clicks("1102");
		tap(list(), 0);
		assertCover(shadowOf(main).getNextStartedActivity(), "1102", "11", "2014-02", "1");
		TestSupport.waitFor("click counted", () -> clicks("1102") == before + 1);
	}

	@Test
	public void tappingHomeMagazineOpensItsCoverAndLogsTheRead() {
		startMain();
		// A logged-in user is needed so the read is logged under an id the check can look up.
		String userid = TestSupport.newUser(main);
		TestSupport.waitFor("categories", () -> list().getCount() == 4);
		GridView culture = grid(1, 2);
		int before = clicks("1103");
		tap(culture, 0);
		assertCover(shadowOf(main).getNextStartedActivity(), "1103", "11", "2014-03", "1");
		TestSupport.waitFor("click counted", () -> clicks("1103") == before + 1);
		TestSupport.waitFor("read logged", () -> TestSupport.find("readlog", "user_id", userid) != null);
		// The read log records the tapped issue, 1103, as item_id.
		assertEquals("1103", TestSupport.find("readlog", "user_id", userid).get("item_id").getAsString());
	}

	@Test
	public void backIssuesListEveryIssueOfTheTitleAndOpenTheTappedOne() {
		OldPeriodicalActivity a = backIssues("11", "1", "City Reader").get();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		assertEquals("City Reader", ((TextView) a.findViewById(R.id.magazine_name)).getText().toString());
		assertEquals(3, lv.getChildCount());
		// Back issues are listed newest first, so tapping row 1 opens 1102.
		assertEquals(Arrays.asList("2014-03", "2014-02", "2014-01"),
				Arrays.asList(text(lv.getChildAt(0), R.id.date), text(lv.getChildAt(1), R.id.date), text(lv.getChildAt(2), R.id.date)));
		tap(lv, 1);
		assertCover(shadowOf(a).getNextStartedActivity(), "1102", "11", "2014-02", "1");
	}

	// ---- rules the jobs rest on ----

	@Test
	public void aRecycledRowKeepsTheCachedCoverOfItsNewIssue() throws Exception {
		OldPeriodicalActivity a = backIssues("11", "1", "City Reader").get();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Lets the first cover loads finish so none of them can land on the row used below.
		coversLoaded();
		// Cache file names are the cover URL with every '/' replaced by '_', giving one flat name
		// per cover inside the cache directory.
		String oldKey = (TestSupport.server().address() + "/cover/1103.png").replaceAll("/", "_");
		File newCover = new File(a.getCacheDir(), (TestSupport.server().address() + "/cover/1102.png").replaceAll("/", "_"));
		// Deleting 1103's cached cover forces row 0 to start a load for it.
		new File(a.getCacheDir(), oldKey).delete();
		// Puts a 2x2 bitmap in the cache as 1102's cover, and keeps its bytes to prove the file is
		// not rewritten later.
		CacheService.getInstants(a).imageCache(newCover.getName(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		byte[] cached = Files.readAllBytes(newCover.toPath());
		// 1103's cover starts loading, then the row is reused for 1102, whose cover is cached
		View row = lv.getAdapter().getView(0, null, lv);
		lv.getAdapter().getView(1, row, lv);
		ImageView cover = (ImageView) row.findViewById(R.id.cover);
		Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		coversLoaded();
		// The same bitmap object is still shown after 1103's late load finishes, so that load did
		// not replace the cover of the row's new issue.
		assertSame(shown, ((BitmapDrawable) cover.getDrawable()).getBitmap());
		assertArrayEquals(cached, Files.readAllBytes(newCover.toPath()));
	}

	/** Waits until no cover is loading any more and what the loads posted has run. */
	private static void coversLoaded() {
		// Loader threads are recognised by a class name that starts with AsyncImageView's name,
		// which covers its nested classes; idling afterwards applies what they posted.
		TestSupport.waitFor("the covers", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(AsyncImageView.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeTabAfterSearchShowsHomeAgain() {
		startMain();
		search("market");
		TestSupport.waitFor("result", () -> list().getChildCount() == 1);
		main.findViewById(R.id.tab_index).performClick();
		// Tapping the home tab after a search reloads the four category rows.
		TestSupport.waitFor("home again", () -> list().getCount() == 4);
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
	}

	@Test
	public void homeAndSearchSurviveARotation() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		main = c.get();
		TestSupport.waitFor("categories", () -> list().getCount() == 4);
		// recreate() rebuilds the activity as on a configuration change; the home list loads again
		// and its tab stays selected.
		main = c.recreate().get();
		TestSupport.waitFor("categories again", () -> list().getCount() == 4);
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
		search("market");
		TestSupport.waitFor("result", () -> list().getChildCount() == 1);
		main = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation during a search, the home tab stays deselected, so the search state
		// survives.
		assertFalse(main.findViewById(R.id.tab_index).isSelected());
	}

	@Test
	public void backIssuesOfAnUnknownTitleToastTheErrorAndListNothing() {
		// Catalog "99" is unknown to the server.
		Intent intent = new Intent().putExtra("catalogid", "99").putExtra("catid", "9").putExtra("managzinename", "None");
		OldPeriodicalActivity a = Robolectric.buildActivity(OldPeriodicalActivity.class, intent).setup().get();
		TestSupport.waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("unknown magazine 99", ShadowToast.getTextOfLatestToast());
		// The server's error text is toasted, the loading dialog is dismissed and the list stays
		// empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) a.findViewById(R.id.listview)).getCount());
	}

	@Test
	public void downloadIconMarksTheRowAndTheMarkIsKeptPerUser() {
		ActivityController<OldPeriodicalActivity> c = backIssues("31", "3", "Travel Notes");
		// Row 2 of catalog 31 is issue 3101, the oldest, given the newest-first order.
		final View row = ((ListView) c.get().findViewById(R.id.listview)).getChildAt(2);
		assertEquals(View.GONE, row.findViewById(R.id.downloadInfo).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());
		row.findViewById(R.id.download).performClick();
		TestSupport.waitFor("downloaded mark", () -> row.findViewById(R.id.downloadInfo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
		// The mark is stored in CacheService under the issue id, which is what the reloaded rows
		// read.
		assertTrue(CacheService.getInstants(c.get()).hasDownloaded("3101", ""));
		// back on the screen, the list is loaded again without doubling and keeps the mark
		c.pause().resume();
		final ListView lv = (ListView) c.get().findViewById(R.id.listview);
		TestSupport.waitFor("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, lv.getCount());
		assertEquals(View.VISIBLE, lv.getChildAt(2).findViewById(R.id.downloadInfo).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.downloadInfo).getVisibility());
		// reader01 has not downloaded it: a fresh screen for that login shows no mark
		TestSupport.logIn(c.get(), "1", "reader01");
		ListView other = (ListView) backIssues("31", "3", "Travel Notes").get().findViewById(R.id.listview);
		assertEquals(View.GONE, other.getChildAt(2).findViewById(R.id.downloadInfo).getVisibility());
	}
}
