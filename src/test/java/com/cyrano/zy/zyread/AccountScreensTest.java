/*
 * Drives the splash, registration, agreement, login, account, password, phone, settings, init and
 * exit screens by clicking their views under Robolectric, while a MagServer answers their
 * requests. The click helpers run the main looper after each tap so that posted work happens
 * before the assertions. Answers that arrive later are awaited through TestSupport.waitFor,
 * watching toasts, dialogs, started intents or view text. Login state is read back from the
 * "userinfo" preferences, and the server's data is only edited while holding the server's lock.
 * withReleases lists extra versions for a while so the update-dialog paths can be reached, then
 * takes them out again.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrano.zy.zyread.utils.Constants;
import com.google.gson.JsonObject;

import java.time.Duration;

import magserver.MagServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, login, registration, account and settings, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * Kept so that withReleases can lock on it and edit its "versions" list.
	 */
	private MagServer server;

	@Before
	public void setUp() {
		// Robolectric gives each test a fresh application with empty preferences, so nobody is
		// logged in unless the test logs someone in.
		server = TestSupport.server();
		// static, so an earlier test's version check may have set it
		Constants.UPDATE_FLAGE = false;
		Constants.APKURL = "";
	}

	@Test
	public void splashOpensHomeAfterTwoSeconds() {
		WelcomeActivity splash = start(WelcomeActivity.class, null);
		// One simulated second is not enough for the splash, so nothing has started yet;
		// peekNextStartedActivity looks without consuming, which leaves the intent for
		// waitStarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertStarted(MainActivity.class, TestSupport.waitStarted(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashOffersTheNewestUpdate() {
		// 1.10 is newer than 1.9, though smaller as a decimal
		withReleases(() -> {
			WelcomeActivity splash = start(WelcomeActivity.class, null);
			AlertDialog dialog = waitDialog(null);
			// The update dialog can't be dismissed by back or by a tap outside it; only its
			// buttons decide.
			assertFalse(shadowOf(dialog).isCancelable());
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			// Accepting hands the newest release's URL to an ACTION_VIEW intent and closes the
			// splash.
			Intent view = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://downloads.example/zyread-1.10.apk", view.getDataString());
			assertTrue(splash.isFinishing());

			// A second splash raises its own dialog. Passing the first dialog to waitDialog makes
			// sure the click lands on the new one, and declining closes the splash without opening
			// anything.
			WelcomeActivity again = start(WelcomeActivity.class, null);
			click(waitDialog(dialog), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(again.isFinishing());
			assertNull(shadowOf(again).getNextStartedActivity());
		}, release("1.9", "http://downloads.example/zyread-1.9.apk"), release("1.10", "http://downloads.example/zyread-1.10.apk"));
	}

	@Test
	public void splashGoesHomeWhenAReleaseIsMalformed() {
		withReleases(() -> {
			// A version segment that isn't a number must not stall the splash: it still opens
			// home.
			WelcomeActivity splash = start(WelcomeActivity.class, null);
			assertStarted(MainActivity.class, TestSupport.waitStarted(splash));
		}, release("1.x", "http://downloads.example/zyread-1.x.apk"));
	}

	@Test
	public void backOnTheSplashStartsNothingLater() {
		WelcomeActivity left = start(WelcomeActivity.class, null);
		// Back finishes the splash at once; afterwards it must neither open home nor leave an
		// update dialog behind.
		left.onBackPressed();
		assertTrue(left.isFinishing());
		// a second splash gets its answer after the first one: once it opens home, the first has had its own
		WelcomeActivity next = start(WelcomeActivity.class, null);
		TestSupport.waitFor("the second splash to open home", next::isFinishing);
		assertStarted(MainActivity.class, shadowOf(next).getNextStartedActivity());
		assertNull(shadowOf(left).peekNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registeringLogsTheNewUserInOnTheAccountTab() {
		RegistActivity regist = start(RegistActivity.class, null);
		// A fresh name on each run, because registering a name the server already holds, such as
		// reader01, is refused.
		String name = TestSupport.uniqueName();
		fillRegist(regist, name, name + "@example.com", "secret1", "secret1");
		click(regist, R.id.regist);
		Intent next = TestSupport.waitStarted(regist);
		assertStarted(MainActivity.class, next);
		assertEquals("account", next.getStringExtra("tab"));
		assertTrue(prefs().getBoolean("login_flag", false));
		assertEquals(name, prefs().getString("username", null));
		// Starting MainActivity with that same intent must show the fragment tagged "2" with the
		// settings tab selected.
		assertSettingsTab(start(MainActivity.class, next));
	}

	@Test
	public void registrationRulesRefuseWithTheirMessages() {
		RegistActivity regist = start(RegistActivity.class, null);
		// The agreement box starts ticked, so this click unticks it and the first submit is
		// refused for that reason alone; the later click ticks it again.
		click(regist, R.id.registinfo_check);
		fillRegist(regist, "abcde", "ab@example.com", "pw1", "pw1");
		click(regist, R.id.regist);
		assertEquals("您没有同意用户注册协议", ShadowToast.getTextOfLatestToast());
		click(regist, R.id.registinfo_check);
		String[][] cases = {
				{ " ", "ab@example.com", "pw1", "pw1", "请输入用户名" },
				{ "abcde", " ", "pw1", "pw1", "请输入邮箱" },
				{ "abcde", "ab@example.com", "", "", "请输入密码" },
				{ "ab-cde", "ab@example.com", "pw1", "pw1", "请输入正确的用户名（汉字、字母、数字）" },
				{ "abcdefghij0123456789x", "ab@example.com", "pw1", "pw1", "用户名长度不能超过20个字符" },
				{ "abcd", "ab@example.com", "pw1", "pw1", "用户名长度不能少于5个字符" },
				{ "abcde", "ab@example", "pw1", "pw1", "请输入正确邮箱地址" },
				// 5 and 20 characters are both allowed: these reach the password check
				{ "abcde", "ab@example.com", "pw1", "pw2", "重复密码错误" },
				{ "abcdefghij0123456789", "ab@example.com", "pw1", "pw", "重复密码错误" } };
		// Each row holds name, email, password, repeat and the expected toast. The toast is reset
		// first so a message left from the previous row can't pass, and the name/email label tells
		// a failing row apart; "abcdefghij0123456789x" has 21 characters and "abcd" has 4, one
		// past each limit.
		for (String[] c : cases) {
			ShadowToast.reset();
			fillRegist(regist, c[0], c[1], c[2], c[3]);
			click(regist, R.id.regist);
			assertEquals(c[0] + "/" + c[1], c[4], ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// Valid input with a name the server already holds: the server refuses, so no screen opens
		// and nobody is logged in.
		fillRegist(regist, "reader01", "reader01@example.com", "pw1", "pw1");
		click(regist, R.id.regist);
		waitToast("注册失败");
		assertNull(shadowOf(regist).getNextStartedActivity());
		assertFalse(prefs().getBoolean("login_flag", false));
	}

	@Test
	public void agreementOpensAndGoesBack() {
		RegistActivity regist = start(RegistActivity.class, null);
		click(regist, R.id.redirect_text);
		Intent next = shadowOf(regist).getNextStartedActivity();
		assertStarted(RegistTextActivity.class, next);
		RegistTextActivity text = start(RegistTextActivity.class, next);
		// The agreement is looked up by resource name at run time. Requiring more than 50
		// characters keeps an empty or very short string from passing the shows check trivially.
		String agreement = text.getString(text.getResources().getIdentifier("registinfo_content", "string", "com.cyrano.zy.zyread"));
		assertTrue(agreement.length() > 50 && shows(text.getWindow().getDecorView(), agreement));
		click(text, R.id.goback);
		assertTrue(text.isFinishing());
	}

	@Test
	public void loginRefusesWrongPasswordAndGoesToTheRequestedTab() {
		// The requested tab travels with the intent and must come back on the MainActivity intent
		// after a successful login.
		Intent intent = new Intent(app(), LoginActivity.class).putExtra("tab", "bookshelf");
		LoginActivity login = start(LoginActivity.class, intent);
		logIn(login, "reader01", "654321");
		waitToast("用户名或密码错误!");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(prefs().getBoolean("login_flag", false));

		// The same login screen is reused for the right password; reader01 is the server's user
		// with id "1".
		logIn(login, "reader01", "123456");
		Intent next = TestSupport.waitStarted(login);
		assertStarted(MainActivity.class, next);
		assertEquals("bookshelf", next.getStringExtra("tab"));
		assertTrue(login.isFinishing());
		assertTrue(prefs().getBoolean("login_flag", false));
		assertEquals("1", prefs().getString("userid", null));
	}

	@Test
	public void loggedOutTabsOpenLoginAndSaveTheTabStillShown() {
		// Kept as a controller so that the state can be saved and the activity recreated later.
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainScreen.get();
		// With nobody logged in, the bookshelf and settings tabs start LoginActivity carrying
		// their tab names instead of switching, so home stays selected.
		click(main, R.id.tab_bookshelf);
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertStarted(LoginActivity.class, toLogin);
		assertEquals("bookshelf", toLogin.getStringExtra("tab"));
		click(main, R.id.tab_setting);
		toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals("account", toLogin.getStringExtra("tab"));
		assertTrue(main.findViewById(R.id.tab_index).isSelected());

		Bundle saved = new Bundle();
		mainScreen.saveInstanceState(saved);
		// onCreate restores the fragment tagged with this id: the home tab, still shown
		assertTrue(saved.containsKey("currentTabId"));
		assertEquals(0, saved.getInt("currentTabId"));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("0") instanceof HomePageFragment);
		// recreated from that state, it shows home again with its tab selected
		main = mainScreen.recreate().get();
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("0") instanceof HomePageFragment);
	}

	@Test
	public void accountShowsServerFiguresAndLogsOut() {
		// newUser creates a user the server can find by the returned id and leaves its name in the
		// preferences, which the username row must show.
		String userid = TestSupport.newUser(app());
		// Edits happen under the server's lock, the same one that withReleases takes.
		synchronized (server) {
			JsonObject user = TestSupport.find("users", "user_id", userid);
			user.addProperty("share_count", "7");
			user.addProperty("comment_count", "12");
			user.addProperty("mobile", "13911112222");
			user.addProperty("user_money", "35");
		}
		AccountActivity account = start(AccountActivity.class, null);
		// The balance is filled along with the other server figures, so a non-empty balance is
		// taken as the sign that they have arrived.
		TestSupport.waitFor("account figures", () -> text(account, R.id.blance).length() > 0);
		assertEquals(prefs().getString("username", null), text(account, R.id.username));
		assertEquals("7", text(account, R.id.share_count));
		assertEquals("12", text(account, R.id.comment_count));
		assertEquals("13911112222", text(account, R.id.phone));
		assertEquals("35中邮币", text(account, R.id.blance));

		click(account, R.id.cancel);
		assertStarted(MainActivity.class, shadowOf(account).getNextStartedActivity());
		// The defaults true and null are the opposite of what is expected, so a key that was
		// removed rather than stored as false and "" fails these checks.
		assertFalse(prefs().getBoolean("login_flag", true));
		assertEquals("", prefs().getString("userid", null));
	}

	@Test
	public void accountChangesPasswordAndPhoneRefusingAWrongPassword() {
		TestSupport.newUser(app());
		// Built as a controller so the same account screen can be paused and resumed after the
		// phone change.
		ActivityController<AccountActivity> accountScreen = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity account = accountScreen.get();

		click(account, R.id.change_password_layout);
		Intent next = shadowOf(account).getNextStartedActivity();
		ResetPasswordActivity password = start(ResetPasswordActivity.class, next);
		// The old password is wrong while new and repeat match: the server refuses and the screen
		// stays open.
		fill(password, R.id.oldpassword_edit, "wrong1", R.id.newpassword_edit, "newpw1", R.id.repassword_edit, "newpw1");
		click(password, R.id.changePassword);
		waitToast("密码错误");
		assertNull(shadowOf(password).getNextStartedActivity());
		// Only the old password is replaced; the new and repeat fields keep "newpw1" from the
		// first attempt.
		fill(password, R.id.oldpassword_edit, TestSupport.PASSWORD);
		click(password, R.id.changePassword);
		next = TestSupport.waitStarted(password);
		assertStarted(MainActivity.class, next);
		assertEquals("account", next.getStringExtra("tab"));

		click(account, R.id.change_phone_layout);
		next = shadowOf(account).getNextStartedActivity();
		ResetPhoneActivity phone = start(ResetPhoneActivity.class, next);
		// the server now holds the new password: the old one is refused, the new one accepted
		fill(phone, R.id.password_edit, TestSupport.PASSWORD, R.id.phone_edit, "13900001111", R.id.rePhone_edit, "13900001111");
		click(phone, R.id.changePhone);
		waitToast("wrong password");
		assertFalse(phone.isFinishing());
		// Only the password field changes; the phone fields keep their values.
		fill(phone, R.id.password_edit, "newpw1");
		click(phone, R.id.changePhone);
		TestSupport.waitFor("phone screen to close", phone::isFinishing);
		// Pausing and resuming the account screen that is still open lets it load again, so the
		// new phone shown comes from the server.
		accountScreen.pause().resume();
		TestSupport.waitFor("new phone on the account screen", () -> "13900001111".equals(text(account, R.id.phone)));
	}

	@Test
	public void settingsShowsVersionAndChecksForUpdates() {
		// Logged in through TestSupport, so the account tab opens the settings fragment rather
		// than LoginActivity.
		TestSupport.logIn(app(), "1", "reader01");
		Intent intent = new Intent(app(), MainActivity.class).putExtra("tab", "account");
		MainActivity main = start(MainActivity.class, intent);
		assertEquals("版本信息: " + Constants.VERSION_STR, text(main, R.id.visionText));
		// With no extra releases listed, the check reports the app as current.
		click(main, R.id.updateBtn);
		waitToast("已经是最新版本");
		// A release without a "version" field makes the check fail instead of being offered.
		withReleases(() -> {
			click(main, R.id.updateBtn);
			waitToast("版本检查失败");
		}, release(null, "http://downloads.example/zyread-2.0.apk"));
		// With 1.9 and 1.10 listed, the dialog offers 1.10, the newer one when compared segment by
		// segment, and accepting views its URL.
		withReleases(() -> {
			click(main, R.id.updateBtn);
			click(waitDialog(null), DialogInterface.BUTTON_POSITIVE);
			assertEquals("http://downloads.example/zyread-1.10.apk", shadowOf(main).getNextStartedActivity().getDataString());
		}, release("1.9", "http://downloads.example/zyread-1.9.apk"), release("1.10", "http://downloads.example/zyread-1.10.apk"));
		click(main, R.id.accountBtn);
		assertStarted(AccountActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void initPageTapOpensHome() {
		InitPageActivity init = start(InitPageActivity.class, null);
		click(init, R.id.initloading);
		assertStarted(MainActivity.class, shadowOf(init).getNextStartedActivity());
		assertTrue(init.isFinishing());
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity main = start(MainActivity.class, null);
		// Each back press raises a new dialog, so the latest one is fetched after each press;
		// cancelling keeps the activity, and confirming finishes it.
		main.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	// ---- helpers ----

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("userinfo", 0);
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, so its views are laid out and
		// clickable.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(Activity activity, Object... idsAndTexts) {
		// Arguments come in pairs of view id and text, so fields not named keep what they held; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static void fillRegist(RegistActivity regist, String name, String email, String password, String again) {
		fill(regist, R.id.username_edit, name, R.id.email_edit, email, R.id.password_edit, password,
				R.id.repassword_edit, again);
	}

	private static void logIn(LoginActivity login, String name, String password) {
		fill(login, R.id.username_edit, name, R.id.password_edit, password);
		click(login, R.id.login_btn);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) {
		TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AlertDialog waitDialog(AlertDialog previous) {
		// When previous is set, a dialog counts only if it is a different object, so a second
		// dialog isn't mistaken for the first; null accepts any dialog.
		TestSupport.waitFor("a new dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static JsonObject release(String version, String url) {
		JsonObject release = new JsonObject();
		// A null version leaves the key out, giving the version-less release that the settings
		// test expects to fail.
		if (version != null) {
			release.addProperty("version", version);
		}
		release.addProperty("download_url", url);
		return release;
	}

	/** Runs body while the server also lists these releases. */
	private void withReleases(Runnable body, JsonObject... releases) {
		// Changed only under the server's lock, as every edit of its data in these tests is.
		synchronized (server) {
			for (JsonObject release : releases) {
				server.data().getAsJsonArray("versions").add(release);
			}
		}
		try {
			body.run();
		} finally {
			synchronized (server) {
				for (JsonObject release : releases) {
					server.data().getAsJsonArray("versions").remove(release);
				}
			}
		}
	}

	private static void assertStarted(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	private static void assertSettingsTab(MainActivity main) {
		assertTrue(main.findViewById(R.id.tab_setting).isSelected());
		// Tag "2" is the settings fragment, just as "0" is the home fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("2") instanceof SettingFrament);
	}

	private static boolean shows(View view, String text) {
		// Depth-first search for a shown TextView with exactly this text; isShown also requires
		// every ancestor to be visible.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
