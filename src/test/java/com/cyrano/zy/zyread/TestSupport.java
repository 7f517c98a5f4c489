package com.cyrano.zy.zyread;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import magserver.MagServer;

/**
 * Shared by the screens' tests: one stand-in server for the whole run, pointed at through
 * zyread.server, and a bounded wait that lets NetService's background tasks post their replies.
 */
public final class TestSupport {

	private static MagServer server;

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
}
