/*
 * Works as a runnable entry point rather than a check. It starts the shared server, builds
 * WelcomeActivity and waits for it to start MainActivity, then builds MainActivity from that same
 * intent and prints the tab labels and every home row's texts. The two helpers walk view trees
 * recursively and expand adapter views by asking their adapters for fresh item views, so rows
 * outside the visible area are printed too.
 */
package com.cyrano.zy.zyread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here (README: mvn -q test -Dtest=LaunchApp): runs the stand-in server, launches
 * WelcomeActivity under Robolectric with the manifest's application, follows the splash to
 * MainActivity and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() {
		System.out.println("stand-in server at " + TestSupport.server().address());
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Peeking leaves the intent in place, so getNextStartedActivity can take it on the next
		// line.
		TestSupport.waitFor("the splash to move on", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Building from the received intent keeps any extras the splash put on it.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.listview);
		TestSupport.waitFor("the home page's categories", () -> list.getAdapter().getCount() > 0);
		// Categories arrive before their magazines; this second wait lasts until every row yields
		// at least two texts.
		TestSupport.waitFor("the categories' magazines", () -> rowsShowMagazines(list));

		System.out.println("tabs: " + texts(main.findViewById(R.id.tab_index)) + " "
				+ texts(main.findViewById(R.id.tab_bookshelf)) + " " + texts(main.findViewById(R.id.tab_setting)));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView(i, null, list) builds a new row each time, so rows out of view print as
			// well.
			System.out.println("row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
		}
	}

	private static boolean rowsShowMagazines(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Fewer than two texts means the row shows only its channel name and no magazine name
			// yet.
			if (texts(list.getAdapter().getView(i, null, list)).size() < 2) {
				return false;
			}
		}
		return true;
	}

	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// The order matters: AdapterView is a ViewGroup, but its children are only laid-out rows,
		// so it is checked before the plain ViewGroup case to read every item through its adapter.
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// A missing adapter yields no texts instead of failing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.addAll(texts(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
