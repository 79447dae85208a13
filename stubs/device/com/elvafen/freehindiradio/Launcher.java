/*
 * Its static helpers are shared with the tests. run loops over commands until quit or the end of
 * input, idling a second and printing the screen after each one.
 */
package com.elvafen.freehindiradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part, for a person at a terminal (stubs/: Robolectric is the host, and there is no
 * device). It sets up what a device has and Robolectric lacks, starts ShowStations, then reads one
 * line at a time from standard input, delivers it and prints what shows:
 * a number taps that row of the station list (from 1); button1, aboutButton or imageButton1 clicks
 * that view; "menu About" or "menu No Ad" picks that options item; ok presses the open dialog's
 * button; rotate turns the device; offline and online take the network away and give it back;
 * quit ends. The README's start command runs it; the tests share its device set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher 
{
	private int toastsShown;

	/** A signature for the app's package, a network and a media player that prepares any stream. */
	public static void setUpDevice(boolean online) 
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = 
				new Signature[] { new Signature("0123456789abcdef") };
		setOnline(online);
		// Unlike a real player, whose timing depends on the stream, every source here lasts one
		// hour and prepares in 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 500));
	}

	public static void setOnline(boolean online) 
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Lets a second go by on the main thread, delivering what was posted to it by then. */
	public static void idle() 
	{
		// Work posted with a delay of more than one second stays queued until a later idle.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static MenuItem menuItem(Activity activity, String title) 
	{
		// Builds the options menu by hand, calling the activity's create and prepare callbacks as
		// the framework would, then returns the first item with that title, or null.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		return null;
	}

	/** The drawable resource that the image view shows. */
	static int imageOf(ImageView view) 
	{
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static boolean isGreen(ImageView icon) 
	{
		return imageOf(icon) == R.drawable.bullet_green;
	}

	/** The button of the open dialog, which the app's dialogs have in the neutral place. */
	private static View dialogButton() 
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL) : null;
	}

	@Test
	public void run() throws Exception 
	{
		setUpDevice(true);
		ActivityController<ShowStations> controller = Robolectric.buildActivity(ShowStations.class).setup();
		ShowStations activity = controller.get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		idle();
		print(activity);
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) 
		{
			deliver(controller, line.trim());
			idle();
			print(activity);
		}
		controller.pause().stop().destroy();
	}

	private void deliver(ActivityController<ShowStations> controller, String line) 
	{
		ShowStations activity = controller.get();
		MenuItem item = line.startsWith("menu ") ? menuItem(activity, line.substring(5)) : null;
		View view = activity.findViewById(activity.getResources().getIdentifier(line, "id", activity.getPackageName()));
		if (line.matches("\\d+"))
			shadowOf((ListView) activity.findViewById(R.id.items)).performItemClick(Integer.parseInt(line) - 1);
		else if (item != null)
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		else if (line.equals("ok") && dialogButton() != null)
			dialogButton().performClick();
		else if (line.equals("rotate")) 
		{
			boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
			controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		}
		else if (line.equals("offline") || line.equals("online"))
			setOnline(line.equals("online"));
		else if (view != null)
			view.performClick();
		else
			System.out.println("? " + line);
	}

	private void print(ShowStations activity) throws ClassNotFoundException 
	{
		StringBuilder screen = new StringBuilder("---- screen\n");
		texts(activity.getWindow().getDecorView(), screen);
		screen.append("playingicon ").append(isGreen(activity.findViewById(R.id.playingicon)) ? "green" : "red")
			.append(", interneticon ").append(isGreen(activity.findViewById(R.id.interneticon)) ? "green" : "red").append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			texts(dialog.getWindow().getDecorView(), screen.append("dialog:\n"));
		if (ShadowToast.shownToastCount() > toastsShown)
			screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsShown = ShadowToast.shownToastCount();
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) 
		{
			Activity front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			texts(front.getWindow().getDecorView(), screen.append("in front: ").append(front.getTitle()).append('\n'));
		}
		System.out.print(screen);
	}

	/** The texts of the visible views, a list row to a line. */
	private static void texts(View view, StringBuilder screen) 
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			screen.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) 
		{
			ViewGroup group = (ViewGroup) view;
			boolean row = group.getParent() instanceof ListView;
			StringBuilder line = row ? new StringBuilder() : screen;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), line);
			if (row)
				screen.append("row ").append(((ListView) group.getParent()).getPositionForView(group) + 1).append(": ")
					.append(line.toString().trim().replace("\n", " | ")).append('\n');
		}
	}
}
