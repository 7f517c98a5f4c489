package com.cyrano.zy.zyread;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import magserver.MagServer;

import org.json.JSONObject;

/**
 * Shared by the screens' tests: one stand-in server for the whole run, pointed at through
 * zyread.server, and a bounded wait that lets NetService's background tasks post their replies.
 */
public final class TestSupport {

	/** The password of every user made by newUser. */
	public static final String PASSWORD = "secret1";

	private static MagServer server;
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static int users;

	private TestSupport() {
	}

	public static synchronized MagServer server() {
		if (server == null) {
			server = MagServer.start(0);
			System.setProperty("zyread.server", server.address());
		}
		return server;
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Stores a login as LoginActivity does after the server accepted it. */
	public static void logIn(Context context, String userid, String username) {
		context.getSharedPreferences("userinfo", 0).edit().putString("userid", userid)
				.putString("username", username).putBoolean("login_flag", true).commit();
	}

	/** A user name no other test of this run uses: "u", this run's start time and a count (5 to 20 word characters). */
	public static synchronized String uniqueName() {
		return "u" + RUN + (++users);
	}

	/** Registers a fresh user through the server with PASSWORD, stores its login and answers its user_id. */
	public static String newUser(Context context) {
		String name = uniqueName();
		JSONObject answer = call(cb -> new NetService(context).userRegister(name, PASSWORD, name + "@example.com", cb));
		JSONObject user = answer == null ? null : answer.optJSONObject("result");
		if (user == null || !"true".equals(user.optString("success")) || user.optString("user_id").isEmpty()) {
			fail("registering " + name + " failed: " + answer);
		}
		logIn(context, user.optString("user_id"), name);
		return user.optString("user_id");
	}

	/** Runs one NetService request and waits for its answer (null when it failed). */
	public static JSONObject call(Consumer<CallBackInterface> request) {
		final JSONObject[] answer = new JSONObject[1];
		final boolean[] done = new boolean[1];
		request.accept((type, json, array) -> {
			answer[0] = json;
			done[0] = true;
		});
		waitFor("an answer from the server", () -> done[0]);
		return answer[0];
	}

	/** The first row of the server's list whose key holds that value, or null. */
	public static JsonObject find(String list, String key, String value) {
		synchronized (server()) {
			for (JsonElement e : server().data().getAsJsonArray(list)) {
				JsonObject row = e.getAsJsonObject();
				if (row.has(key) && row.get(key).getAsString().equals(value)) {
					return row;
				}
			}
			return null;
		}
	}

	/** Waits for the next activity the given one starts and answers its intent. */
	public static Intent waitStarted(Activity activity) {
		waitFor("an activity started by " + activity.getClass().getSimpleName(),
				() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
