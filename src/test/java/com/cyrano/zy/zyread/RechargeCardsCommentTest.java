/*
 * Covers the recharge screens (balance, Alipay order, phone SMS), buying a card and posting
 * comments, each run against the shared MagServer for a fresh user. Data is seeded or read either
 * by editing the server's user record under its monitor (setUser and user) or by sending raw
 * requests through HttpConManager with a JSON "param" (post), which bypasses the screens. List and
 * dialog clicks idle the main looper so posted work runs before the assertions. Fault tests log in
 * with an id the server does not know, or point the app at a throwaway HttpServer through the
 * zyread.server property, which is always restored in finally.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrano.zy.zyread.model.Comment;
import com.cyrano.zy.zyread.net.HttpConManager;
import com.cyrano.zy.zyread.net.NetService;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import magserver.MagServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeCardsCommentTest {

	/**
	 * post() appends the action query to this base.
	 */
	private static final String API = "http://api.mag-service.example/service/";
	private MagServer server;
	private Application app;
	private String userid;
	private String username;

	@Before
	public void setUp() {
		// Keeps the shared instance so setUser can lock on it and the fault tests can restore its
		// address.
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		userid = TestSupport.newUser(app);
		// Read from the server's record once and compared against names shown on screen later.
		username = user("user_name");
	}

	private String user(String key) {
		return TestSupport.find("users", "user_id", userid).get(key).getAsString();
	}

	private void setUser(String key, String value) {
		// Edits the user record under the server's monitor, the same lock the other tests take
		// around data changes.
		synchronized (server) {
			TestSupport.find("users", "user_id", userid).addProperty(key, value);
		}
	}

	private static JSONObject post(String act, String param) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", param));
		// Sends a single "param" pair holding the JSON text and returns the parsed answer.
		return HttpConManager.GetIntance().getJSONObjectData(API + act, 1, params);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(ListView list, int position) {
		// Builds the row view with getView and uses the position as its id, so the screen's item
		// listener runs without a laid-out row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void clickDialog(int which) {
		// which is a DialogInterface.BUTTON_* constant; idling lets any dialog or request the
		// click starts take effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void chargeScreenShowsAccountAndBalance() {
		setUser("user_money", "25");
		ChargeActivity activity = Robolectric.buildActivity(ChargeActivity.class).setup().get();
		TextView balance = (TextView) activity.findViewById(R.id.currentBalanceTextView);
		// The balance text gains its currency unit only once the account has loaded, so that is
		// the wait condition.
		TestSupport.waitFor("balance", () -> balance.getText().toString().contains("中邮币"));
		assertEquals("当前余额:25中邮币", balance.getText().toString());
		assertEquals("充值账户:" + username,
				((TextView) activity.findViewById(R.id.chargerAccountTextView)).getText().toString());
		activity.findViewById(R.id.zfbwebBtn).performClick();
		// The web button only forwards charge type "MD5"; the in-app route checked below records
		// "RSA" on the order.
		assertEquals("MD5", shadowOf(activity).getNextStartedActivity().getStringExtra("charge_type"));
		activity.findViewById(R.id.phoneBtn).performClick();
		assertEquals(PhoneTypeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alipayRechargeHandsTheOrderToThePayPage() {
		setUser("user_money", "7");
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
		charge.findViewById(R.id.zfbBtn).performClick();
		Intent started = shadowOf(charge).getNextStartedActivity();
		assertEquals(ZfbChargeActivity.class.getName(), started.getComponent().getClassName());

		ZfbChargeActivity activity = Robolectric.buildActivity(ZfbChargeActivity.class, started).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.zybListView);
		// Three amounts are offered; row 1 is the 30 option.
		TestSupport.waitFor("amounts", () -> list.getAdapter().getCount() == 3);
		assertEquals("30中邮币", rowText(list, 1, R.id.zybRemark));
		clickRow(list, 1);
		Intent view = TestSupport.waitStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());

		// Choosing an amount creates an order on the server for this user, with the amount and
		// charge type stored as strings.
		JsonObject order = TestSupport.find("orders", "user_id", userid);
		assertEquals("30", order.get("money").getAsString());
		assertEquals("RSA", order.get("charge_type").getAsString());
		// the browser is sent to the gateway stand-in's pay page for the token it gave for this order
		JsonObject token = TestSupport.find("alipay_tokens", "order_id", order.get("order_id").getAsString());
		// The browser goes to the server's pay page with the request_token issued for this order.
		assertTrue(view.getDataString(), view.getDataString().startsWith(server.address() + "/"));
		assertEquals(token.get("request_token").getAsString(), view.getData().getQueryParameter("request_token"));
		// Only an order was created and nothing was paid, so the balance is still 7.
		assertEquals("7", user("user_money"));
	}

	@Test
	public void phoneRechargeAsksToBindThenComposesTheSms() {
		PhoneTypeActivity types = Robolectric.buildActivity(PhoneTypeActivity.class).setup().get();
		types.findViewById(R.id.ydBtn).performClick();
		Intent started = shadowOf(types).getNextStartedActivity();
		assertEquals("Mobile", started.getStringExtra("type"));

		PhoneChargeActivity charge = Robolectric.buildActivity(PhoneChargeActivity.class, started).setup().get();
		ListView list = (ListView) charge.findViewById(R.id.zybListView);
		// Two SMS options are offered for this carrier; row 1 is the 5 option.
		TestSupport.waitFor("options", () -> list.getAdapter().getCount() == 2);
		assertEquals("5中邮币", rowText(list, 1, R.id.zybRemark));
		clickRow(list, 1);
		Intent input = shadowOf(charge).getNextStartedActivity();
		assertEquals(InputPhoneNumActivity.class.getName(), input.getComponent().getClassName());
		// The command and the destination number are passed on unchanged in the intent.
		assertEquals("ZY5M", input.getStringExtra("cmd"));
		assertEquals("10660001", input.getStringExtra("number"));

		InputPhoneNumActivity activity = Robolectric.buildActivity(InputPhoneNumActivity.class, input).setup().get();
		assertEquals("移动", ((TextView) activity.findViewById(R.id.phoneType)).getText().toString());
		String remind = ((TextView) activity.findViewById(R.id.phoneRemindText)).getText().toString();
		// The reminder names only the chosen carrier's label.
		assertTrue(remind, remind.contains("移动") && !remind.contains("联通"));
		activity.findViewById(R.id.nextStep).performClick();
		TestSupport.waitFor("bind dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您尚未绑定手机号码",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Without a bound phone number the screen shows a dialog and starts nothing.
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// Binds a number through NetService; the same button then composes the SMS.
		TestSupport.call(cb -> new NetService(app).updatePhone(userid, TestSupport.PASSWORD, "13800000000", cb));
		activity.findViewById(R.id.nextStep).performClick();
		Intent sms = TestSupport.waitStarted(activity);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10660001", sms.getData().toString());
		// The SMS goes to the option's number, with the option's command as its body.
		assertEquals("ZY5M", sms.getStringExtra("sms_body"));
	}

	private static ListView cards(CardsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.cardListView);
		TestSupport.waitFor("cards", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	private static void buyFirstCard(CardsActivity activity, String password) {
		// Tapping a card opens a confirm dialog; its positive button opens a dialog whose view is
		// the password EditText, and that dialog's positive button sends the purchase.
		clickRow(cards(activity), 0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Fetches issue 2101's article list as this user; it returns true only if every article's
	 * is_view is "1", and a single other value makes it false.
	 */
	private boolean allReadable() throws Exception {
		JSONArray articles = post("articleservice?act=get.magazine.article.list",
				"{\"item_id\":\"2101\",\"user_id\":\"" + userid + "\"}").getJSONArray("result");
		for (int i = 0; i < articles.length(); i++) {
			if (!"1".equals(articles.getJSONObject(i).getString("is_view"))) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void buyingACardTakesItsPriceAndOpensTheMagazine() throws Exception {
		setUser("user_money", "12");
		// Before buying, some article of 2101 is still locked.
		assertFalse(allReadable());
		CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
		ListView list = cards(activity);
		assertEquals("Month card", rowText(list, 0, R.id.nameTextView));
		assertEquals("10中邮币", rowText(list, 0, R.id.priceTextView));
		buyFirstCard(activity, TestSupport.PASSWORD);
		TestSupport.waitFor("purchase", activity::isFinishing);
		// Success finishes the screen with result code 2 and buyflag true.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("buyflag", false));
		// 12 minus the card's price of 10 leaves 2.
		assertEquals("2", user("user_money"));
		assertTrue(allReadable());
	}

	@Test
	public void aRefusedPurchaseShowsWhyAndTakesNothing() {
		setUser("user_money", "12");
		CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
		buyFirstCard(activity, "wrong");
		// A wrong password shows the server's reason, keeps the screen open and takes no money.
		TestSupport.waitFor("answer", () -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals("12", user("user_money"));

		// A balance of 3 is below the price of 10, so the screen offers to recharge; accepting
		// opens ChargeActivity while the balance and the card flag stay unchanged.
		setUser("user_money", "3");
		buyFirstCard(activity, TestSupport.PASSWORD);
		TestSupport.waitFor("charge offer", () -> "余额不足，去充值?".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChargeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("3", user("user_money"));
		assertEquals("0", user("card"));
	}

	private CommentActivity openComments(Intent intent, String earlier) {
		CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// row 0 is the header with the input controls
		TestSupport.waitFor("comments", () -> list.getAdapter().getCount() > 1
				&& earlier.equals(((Comment) list.getAdapter().getItem(1)).getContent()));
		return activity;
	}

	private void postAndSeeComment(CommentActivity activity, String earlier) {
		ListView list = (ListView) activity.findViewById(R.id.listview);
		String text = "Second look " + username;
		((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(4);
		// The point label shows twice the star rating: 4 stars show 8.
		assertEquals("8", ((TextView) activity.findViewById(R.id.point)).getText().toString());
		((EditText) activity.findViewById(R.id.commentinfo)).setText(text);
		activity.findViewById(R.id.send).performClick();
		// More than two items means header, new comment and earlier comment; the new one is placed
		// first without reloading the screen.
		TestSupport.waitFor("new comment", () -> list.getAdapter().getCount() > 2
				&& text.equals(((Comment) list.getAdapter().getItem(1)).getContent()));
		assertEquals(username, rowText(list, 1, R.id.user));
		assertEquals(text, rowText(list, 1, R.id.content));
		// The row shows the score 8.0, from the 8 points.
		assertEquals("评分:8.0", rowText(list, 1, R.id.point));
		assertFalse(rowText(list, 1, R.id.date).isEmpty());
		assertEquals(earlier, rowText(list, 2, R.id.content));
		activity.findViewById(R.id.goback).performClick();
		// Going back returns result code 1 with hasCommented true.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("hasCommented", false));
	}

	private String earlierComment(String act, String target) {
		String text = "First look " + username;
		// The JSON is built by concatenation; target is a ready-made key/value pair, e.g.
		// "item_id":"1102", and the earlier comment carries rank 6.0.
		post("articleservice?act=" + act, "{\"user_id\":\"" + userid + "\",\"user_name\":\"" + username + "\","
				+ target + ",\"content\":\"" + text + "\",\"comment_rank\":\"6.0\"}");
		return text;
	}

	@Test
	public void magazineCommentsAreListedAndANewOneShowsAtOnce() {
		String earlier = earlierComment("comment.magazine.item", "\"item_id\":\"1102\"");
		// commentType 0 comments on a magazine issue by magazineid; type 1 comments on an article
		// by itemid.
		Intent intent = new Intent(app, CommentActivity.class).putExtra("commentType", 0)
				.putExtra("magazineid", "1102").putExtra("magazinename", "City Reader");
		CommentActivity activity = openComments(intent, earlier);
		assertEquals("City Reader", ((TextView) activity.findViewById(R.id.magazine_name)).getText().toString());
		postAndSeeComment(activity, earlier);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleCommentsAreListedAndANewOneShowsAtOnce() {
		String earlier = earlierComment("comment.item.article", "\"article_id\":\"11021\"");
		Intent intent = new Intent(app, CommentActivity.class).putExtra("commentType", 1)
				.putExtra("itemid", "11021").putExtra("magazinename", "City Reader");
		postAndSeeComment(openComments(intent, earlier), earlier);
	}

	// ---- faults on the paths above ----

	@Test
	public void aFailedAlipayStepToastsAndOpensNothing() {
		// The server does not know this id, so order creation fails.
		TestSupport.logIn(app, "999999999", "ghost");
		ZfbChargeActivity activity = Robolectric.buildActivity(ZfbChargeActivity.class,
				new Intent(app, ZfbChargeActivity.class).putExtra("charge_type", "MD5")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.zybListView);
		TestSupport.waitFor("amounts", () -> list.getAdapter().getCount() == 3);
		clickRow(list, 0);
		TestSupport.waitFor("toast", () -> "创建订单失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failure toasts and no page is opened.
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void aCardAnswerWithoutItsListShowsNoCards() throws Exception {
		// a backend that answers the card request with a result but no "data" array
		CountDownLatch watching = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, read back for the zyread.server property.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			try {
				watching.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "{\"result\":{}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		// Points the app at the throwaway server; finally restores the shared address even if an
		// assertion fails.
		System.setProperty("zyread.server", "http://127.0.0.1:" + other.getAddress().getPort());
		try {
			CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.cardListView);
			boolean[] answered = new boolean[1];
			// The adapter's change notification is the only sign that the answer was handled.
			list.getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					answered[0] = true;
				}
			});
			watching.countDown();
			TestSupport.waitFor("the answer", () -> answered[0]);
			// An answer without a data array leaves the card list empty and the screen open.
			assertEquals(0, list.getAdapter().getCount());
			assertFalse(activity.isFinishing());
		} finally {
			System.setProperty("zyread.server", server.address());
			other.stop(0);
		}
	}

	@Test
	public void aRefusedOrFailedCommentIsToldAndNotCounted() {
		// an empty magazine comment is refused by the server
		CommentActivity magazine = Robolectric.buildActivity(CommentActivity.class, new Intent(app, CommentActivity.class)
				.putExtra("commentType", 0).putExtra("magazineid", "1103")).setup().get();
		// No text was entered, so the server refuses the empty comment.
		magazine.findViewById(R.id.send).performClick();
		TestSupport.waitFor("refusal", () -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
		magazine.findViewById(R.id.goback).performClick();
		assertFalse(shadowOf(magazine).getResultIntent().getBooleanExtra("hasCommented", true));
		// The refused comment is neither reported back to the caller nor counted on the user
		// record.
		assertEquals("0", user("comment_count"));

		// an article comment whose request fails (a user the server does not know) must not crash
		TestSupport.logIn(app, "999999999", "ghost");
		CommentActivity article = Robolectric.buildActivity(CommentActivity.class, new Intent(app, CommentActivity.class)
				.putExtra("commentType", 1).putExtra("itemid", "11031")).setup().get();
		((EditText) article.findViewById(R.id.commentinfo)).setText("hello");
		article.findViewById(R.id.send).performClick();
		TestSupport.waitFor("failure", () -> "未返回数据".equals(ShadowToast.getTextOfLatestToast()));
		article.findViewById(R.id.goback).performClick();
		// A failed request is reported by a toast and also gives hasCommented false.
		assertFalse(shadowOf(article).getResultIntent().getBooleanExtra("hasCommented", true));
	}
}
