/*
 * Opens BookCoverActivity for one issue and checks what its catalogue shows and where each tap
 * leads. The list adapter holds a header row at position 0 with the back-issues button, followed
 * by one row per article, so row and tapRow shift indexes by one. Article rows that can't be read
 * yet carry a single foreground colour span, which grey tests for. The server's records are read
 * through TestSupport.find to check what favourite, subscribe and the card purchase left there.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.zy.zyread.model.Article;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookCoverActivityTest {

	private Activity cover;
	private ListView listview;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** Opens the cover of one issue of City Reader (three articles, the first free) and waits for it. */
	private void open(String magazineid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCoverActivity.class);
		intent.putExtra("magazineid", magazineid);
		intent.putExtra("catalogid", "11");
		// The issue date follows the last digit of the id: "1102" gives "2014-02".
		intent.putExtra("sourcenum", "2014-0" + magazineid.charAt(3));
		intent.putExtra("catid", "1");
		cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		listview = (ListView) cover.findViewById(R.id.listview);
		// Four adapter entries are the header plus three articles; the magazine name confirms that
		// the issue itself has loaded too.
		TestSupport.waitFor("the catalogue", () -> listview.getAdapter().getCount() == 4
				&& text(R.id.book_name_view).equals("City Reader"));
	}

	private String text(int id) {
		return ((TextView) cover.findViewById(id)).getText().toString();
	}

	private TextView row(int i) {
		// getView with no convert view builds a fresh row for article i, which sits at adapter
		// position i + 1.
		return (TextView) listview.getAdapter().getView(i + 1, null, listview).findViewById(R.id.chapters_name);
	}

	private boolean grey(int i) {
		Spanned s = (Spanned) row(i).getText();
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		// Exactly one span is required, and the alpha byte is masked off before the colour is
		// compared; row text that isn't Spanned throws ClassCastException.
		return spans.length == 1 && (spans[0].getForegroundColor() & 0xFFFFFF) == 0xA4A0A0;
	}

	private void tapRow(int i) {
		// performItemClick with a null view needs only the adapter position, again offset by the
		// header.
		listview.performItemClick(null, i + 1, 0);
	}

	private Intent next() {
		return shadowOf(cover).getNextStartedActivity();
	}

	private static String clicks(String magitemid) {
		// Read from the server's issue record, so the expected count follows whatever the server
		// holds.
		return TestSupport.find("issues", "magitemid", magitemid).get("click_count").getAsString();
	}

	@Test
	public void coverShowsItsIssueAndEveryArticle() {
		open("1101");
		assertEquals("2014-01", text(R.id.sourcenum_view));
		assertEquals("点击：" + clicks("1101") + "次", text(R.id.click_count_view));
		assertEquals("Old Streets of the City", row(0).getText().toString());
		assertEquals("A Morning at the Tea House", row(1).getText().toString());
		assertEquals("Letters from Home", row(2).getText().toString());
		// Only the first, free article is shown without the colour span.
		assertFalse(grey(0));
		assertTrue(grey(1));
		assertTrue(grey(2));
	}

	@Test
	public void freeArticleReads() {
		open("1101");
		tapRow(0);
		Intent intent = next();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		List<Article> articles = (List<Article>) intent.getSerializableExtra("articles");
		// Only the tapped free article is handed over, not the whole issue.
		assertEquals(1, articles.size());
		assertEquals("11011", articles.get(0).getItemid());
		assertEquals(0, intent.getIntExtra("position", -1));
	}

	@Test
	public void unreadableArticleAsksToLogInThenToBuyACardAndReadsAfterwards() {
		open("1102");
		tapRow(1);
		// Logged out, a locked article leads to login with tab "bookcover".
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("bookcover", login.getStringExtra("tab"));

		String userid = TestSupport.newUser(cover);
		// The login result comes back as cancelled, yet the user now exists and is logged in, so
		// the next tap leads to buying a card instead.
		shadowOf(cover).receiveResult(login, Activity.RESULT_CANCELED, null);
		tapRow(1);
		Intent cards = next();
		assertEquals(CardsActivity.class.getName(), cards.getComponent().getClassName());

		// the user holds a card on the server, as CardsActivity's purchase leaves it, then its result comes back
		synchronized (TestSupport.server()) {
			TestSupport.find("users", "user_id", userid).addProperty("card", "1");
		}
		// Result code 2 with buyflag true makes the cover load its catalogue again, which now
		// shows the locked rows without the span.
		shadowOf(cover).receiveResult(cards, 2, new Intent().putExtra("buyflag", true));
		TestSupport.waitFor("the catalogue for a card holder", () -> !grey(1) && !grey(2));

		tapRow(1);
		Intent article = next();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		List<Article> articles = (List<Article>) article.getSerializableExtra("articles");
		// Once readable, the whole issue is handed over, with position pointing at the tapped
		// article.
		assertEquals(3, articles.size());
		assertEquals("11022", articles.get(article.getIntExtra("position", -1)).getItemid());
	}

	@Test
	public void favouriteAndSubscribeReachTheServer() {
		open("1103");
		// Favourite and subscribe need a logged-in user; logged out, favourite goes to login
		// first.
		cover.findViewById(R.id.favorite).performClick();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("bookcover", login.getStringExtra("tab"));

		String userid = TestSupport.newUser(cover);
		cover.findViewById(R.id.favorite).performClick();
		TestSupport.waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The favourite stores the issue id, and the subscription stores the catalogue id "11"
		// passed to open.
		assertEquals("1103", TestSupport.find("favorites", "user_id", userid).get("item_id").getAsString());
		cover.findViewById(R.id.subscribe).performClick();
		TestSupport.waitFor("the subscription", () -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("11", TestSupport.find("subscriptions", "user_id", userid).get("magazine_id").getAsString());
	}

	@Test
	public void commentsAndBackIssuesOpenForThisMagazineAndGobackCloses() {
		open("1101");
		cover.findViewById(R.id.comment).performClick();
		Intent comment = next();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		// Type 0 marks a magazine comment, against 1 from ArticleActivity.
		assertEquals(0, comment.getIntExtra("commentType", -1));
		assertEquals("1101", comment.getStringExtra("magazineid"));
		assertEquals("City Reader", comment.getStringExtra("magazinename"));

		// the count is cleared on screen: only a new load of the issue shows it again
		((TextView) cover.findViewById(R.id.click_count_view)).setText("");
		// Result code 1 with hasCommented true makes the cover load the issue again, which refills
		// the count.
		shadowOf(cover).receiveResult(comment, 1, new Intent().putExtra("hasCommented", true));
		TestSupport.waitFor("the issue again", () -> text(R.id.click_count_view).equals("点击：" + clicks("1101") + "次"));

		// The back-issues button lives in the header row at adapter position 0.
		listview.getAdapter().getView(0, null, listview).findViewById(R.id.history_book).performClick();
		Intent history = next();
		assertEquals(OldPeriodicalActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("11", history.getStringExtra("catalogid"));
		assertEquals("1", history.getStringExtra("catid"));
		// The magazine name travels under the key "managzinename".
		assertEquals("City Reader", history.getStringExtra("managzinename"));

		cover.findViewById(R.id.goback).performClick();
		assertTrue(cover.isFinishing());
		assertEquals(R.anim.in_from_left, shadowOf(cover).getPendingTransitionEnterAnimationResourceId());
	}
}
