/*
 * Opens ArticleActivity on a list of articles parsed from JSON. It checks the header text, the
 * pages the pager loads, the comment and favourite actions, the reading-settings popup and the
 * refusal of an article that can't be viewed. Pages are checked through the last
 * javascript:loadData(...) URL each pager WebView was given, which carries the subject, colour
 * scheme and font size. tearDown puts STYLE and FONT back because the settings test changes them.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

	private ArticleActivity activity;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// These Constants fields are static and outlive the test; without this reset, a later test
		// would load pages with scheme 4 and size 3.
		Constants.STYLE = 1;
		Constants.FONT = 2;
	}

	/** Whether a page of the pager has been handed the article with that subject, scheme and size. */
	private static boolean shows(Activity activity, String subject, int style, int font) {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.myViewPage);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only children already given a page have a loaded URL. The check needs the loadData
			// call, the subject and ",style,font," with its commas, for example ",4,3," for scheme
			// 4 and size 3.
			String url = shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:loadData(") && url.contains(subject)
					&& url.contains("," + style + "," + font + ",")) {
				return true;
			}
		}
		return false;
	}

	/** Opens the pages of the given articles (as BookCoverActivity and the bookshelf hand them) at one of them. */
	private void open(String articles, int position) {
		// Gson reads the single-quoted JSON used here, and the TypeToken subclass keeps the
		// ArrayList<Article> element type that a plain class literal would lose.
		ArrayList<Article> list = new Gson().fromJson(articles, new TypeToken<ArrayList<Article>>() {
		}.getType());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
		intent.putExtra("articles", list);
		intent.putExtra("position", position);
		activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
	}

	private void openTwoFreeArticles() {
		// Both articles are viewable (is_view 1), and position 1 opens the second one.
		open("[{itemid:'11011',subject:'Old Streets of the City',is_view:'1',magitemid:'1101',magazinename:'City Reader',sourcenum:'2014-01'},"
				+ "{itemid:'12011',subject:'Spring Verses',is_view:'1',magitemid:'1201',magazinename:'Poetry Monthly',sourcenum:'2014-02'}]", 1);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesStartAtTheTappedOneAndTurn() {
		openTwoFreeArticles();
		// The header follows the current page at once, while the page content arrives later and is
		// awaited.
		assertEquals("Spring Verses", text(R.id.chapter_name));
		assertEquals("Poetry Monthly", text(R.id.magazine_name));
		TestSupport.waitFor("the tapped page", () -> shows(activity, "Spring Verses", 1, 2));

		((ViewPager) activity.findViewById(R.id.myViewPage)).setCurrentItem(0);
		assertEquals("Old Streets of the City", text(R.id.chapter_name));
		assertEquals("City Reader", text(R.id.magazine_name));
		TestSupport.waitFor("the first page", () -> shows(activity, "Old Streets of the City", 1, 2));
	}

	@Test
	public void pageTakesCommentsAndFavourites() {
		openTwoFreeArticles();
		activity.findViewById(R.id.comment).performClick();
		Intent comment = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		// Comment type 1 marks an article comment; the cover screen sends 0 for a magazine.
		assertEquals(1, comment.getIntExtra("commentType", -1));
		assertEquals("12011", comment.getStringExtra("itemid"));
		assertEquals("Poetry Monthly", comment.getStringExtra("magazinename"));

		activity.findViewById(R.id.favorite).performClick();
		// Logged out, the favourite button sends the user to login with tab "article" instead of
		// saving.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("article", login.getStringExtra("tab"));

		// After newUser the same button saves, and the server's article_favorites table gets the
		// item id.
		String userid = TestSupport.newUser(activity);
		activity.findViewById(R.id.favorite).performClick();
		TestSupport.waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("12011", TestSupport.find("article_favorites", "user_id", userid).get("article_id").getAsString());
	}

	@Test
	public void settingsChangeSchemeAndSize() {
		openTwoFreeArticles();
		TestSupport.waitFor("the page", () -> shows(activity, "Spring Verses", 1, 2));
		activity.findViewById(R.id.read_state).performClick();
		// The settings popup is taken as the latest PopupWindow the application shadow has seen.
		PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(settings.isShowing());

		// Each choice sets the static Constants field at once and reloads the shown page with it;
		// the pager stays on page 1 throughout.
		settings.getContentView().findViewById(R.id.style4).performClick();
		assertEquals(4, Constants.STYLE);
		TestSupport.waitFor("the night scheme", () -> shows(activity, "Spring Verses", 4, 2));
		settings.getContentView().findViewById(R.id.font3).performClick();
		assertEquals(3, Constants.FONT);
		TestSupport.waitFor("the large size", () -> shows(activity, "Spring Verses", 4, 3));
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.myViewPage)).getCurrentItem());
	}

	@Test
	public void unreadableArticleShowsTheServersMessageAndAnEmptyPage() {
		// With is_view 0 the server's refusal is shown as a toast, and the page still gets a
		// loadData call, with null as its first argument, at scheme 1 and size 2.
		open("[{itemid:'11012',subject:'A Morning at the Tea House',is_view:'0',magitemid:'1101',magazinename:'City Reader',sourcenum:'2014-01'}]", 0);
		TestSupport.waitFor("the refusal", () -> "this article needs a reading card".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.waitFor("the empty page", () -> shows(activity, "loadData(null", 1, 2));
	}
}
