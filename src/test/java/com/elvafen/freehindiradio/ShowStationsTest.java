/*
 * Drives ShowStations through Robolectric and checks what the screen, dialogs, toasts, shared
 * preferences and the billing and Facebook classes show after each action. Every test first resets
 * the static state that would outlive a test and sets the device up online. It then launches the
 * activity and idles the main looper so that posted answers arrive. Station reliability is kept in
 * preferences under the station's name as plays::successes.
 */
package com.elvafen.freehindiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.facebook.Session;
import com.zalnorio.library.zalnorio;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The station screen's jobs, on a device set up as Launcher does it. */
@RunWith(RobolectricTestRunner.class)
public class ShowStationsTest 
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.PREF_KEY), Context.MODE_PRIVATE);
	private ActivityController<ShowStations> controller;
	private ShowStations activity;

	@Before
	public void setUp() 
	{
		// This gives an online device whose streams last an hour and prepare in 500 ms; a test
		// that needs something else sets it after this line.
		Launcher.setUpDevice(true);
		// The active Facebook session, the zalnorio instance and the owned SKUs are all static, so
		// without these resets one test's login, analytics start or purchase would carry into the
		// next.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(zalnorio.class, "ref", null);
		IabHelper.setOwned(app.getString(R.string.NOAD_KEY), false);
	}

	private void launch() 
	{
		// setup() runs create, start and resume; the idle afterwards delivers the billing answers
		// and other work that the activity posted to the main looper.
		controller = Robolectric.buildActivity(ShowStations.class).setup();
		activity = controller.get();
		Launcher.idle();
	}

	private <T extends View> T view(int id) { return activity.findViewById(id); }

	private String rowText(int position, int id) 
	{
		// getChildAt counts laid-out rows, so the index matches an adapter position only while the
		// list's first row is in view.
		ListView list = view(R.id.items);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private void tap(int position) 
	{
		shadowOf((ListView) view(R.id.items)).performItemClick(position);
	}

	private static AlertDialog latestDialog() 
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsEveryStationWithItsReliability() 
	{
		// 3 successes out of 4 plays gives 75%; a station with no stored record shows an empty
		// reliability line.
		prefs.edit().putString("Vividh Bharati", "4::3").commit();
		launch();
		String[] names = { "Radio Mirchi", "Vividh Bharati", "Bhakti Sangeet" };
		assertEquals(names.length, ((ListView) view(R.id.items)).getCount());
		for (int i = 0; i < names.length; i++) 
		{
			assertEquals(names[i], rowText(i, R.id.name));
			assertEquals(i == 1 ? "75% reliable" : "", rowText(i, R.id.otherdata));
		}
	}

	@Test
	public void tappingAStationPlaysItAndCountsPlayAndSuccess() 
	{
		// Seeded at one play: the tap must add its play at once, while the progress dialog shows,
		// and add the success only after preparing ends.
		prefs.edit().putString("Vividh Bharati", "1::0").commit();
		launch();
		tap(1);
		assertEquals("Please wait....", shadowOf(latestDialog()).getMessage().toString());
		assertEquals("2::0", prefs.getString("Vividh Bharati", null));
		// One idle second passes the 500 ms preparation delay, so the stream is ready and 2::1
		// shows as 50%.
		Launcher.idle();
		assertEquals(View.VISIBLE, view(R.id.nowplayingpanel).getVisibility());
		assertEquals("Vividh Bharati", ((TextView) view(R.id.stationname)).getText().toString());
		assertEquals("Film songs and programmes of every era.", ((TextView) view(R.id.stationdetails)).getText().toString());
		assertEquals(R.drawable.station_vividh, Launcher.imageOf(view(R.id.stationlogo)));
		assertTrue(Launcher.isGreen(view(R.id.playingicon)));
		assertEquals("2::1", prefs.getString("Vividh Bharati", null));
		assertEquals("50% reliable", rowText(1, R.id.otherdata));
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void stopAndEndOfStreamHideThePanel() 
	{
		launch();
		tap(0);
		Launcher.idle();
		// button1 stops playback; the player is read from the private field mp to prove it was
		// stopped, not just hidden.
		view(R.id.button1).performClick();
		assertEquals(View.GONE, view(R.id.nowplayingpanel).getVisibility());
		assertFalse(Launcher.isGreen(view(R.id.playingicon)));
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		tap(2);
		Launcher.idle();
		assertEquals(View.VISIBLE, view(R.id.nowplayingpanel).getVisibility());
		// Two hours pass the one-hour stream length, so the player completes and the panel hides
		// just as it does after a stop.
		ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
		assertEquals(View.GONE, view(R.id.nowplayingpanel).getVisibility());
		assertFalse(Launcher.isGreen(view(R.id.playingicon)));
	}

	@Test
	public void aStreamErrorToastsAndCountsNoSuccess() 
	{
		// A negative preparation delay means Robolectric's player never finishes preparing on its
		// own, so the injected I/O error arrives while the app is still waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		launch();
		tap(0);
		Launcher.idle();
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(app.getString(R.string.err_txt), ShadowToast.getTextOfLatestToast());
		assertFalse(Launcher.isGreen(view(R.id.playingicon)));
		assertFalse(latestDialog().isShowing());
		assertEquals(View.GONE, view(R.id.nowplayingpanel).getVisibility());
		// The tap counted its play but no success, so the stored value stays 1::0.
		assertEquals("1::0", prefs.getString("Radio Mirchi", null));
	}

	@Test
	public void offlineAlertRetriesUntilTheNetworkIsBack() 
	{
		Launcher.setUpDevice(false);
		launch();
		AlertDialog alert = latestDialog();
		assertEquals("No Internet Available", shadowOf(alert).getMessage().toString());
		assertNull(((ListView) view(R.id.items)).getAdapter());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Launcher.idle();
		// Retrying while still offline shows a new alert rather than reusing the old one.
		assertNotSame(alert, latestDialog());
		assertEquals("No Internet Available", shadowOf(latestDialog()).getMessage().toString());

		// Back online, the next retry loads all three stations and turns the internet icon green.
		Launcher.setOnline(true);
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Launcher.idle();
		assertEquals(3, ((ListView) view(R.id.items)).getCount());
		assertTrue(Launcher.isGreen(view(R.id.interneticon)));
		tap(0);
		Launcher.idle();
		assertEquals("Radio Mirchi", ((TextView) view(R.id.stationname)).getText().toString());
	}

	@Test
	public void aboutButtonAndMenuOpenAbout() 
	{
		launch();
		view(R.id.aboutButton).performClick();
		// getNextStartedActivity pops the intent it returns, so the call after the menu pick sees
		// only the menu's intent.
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.onOptionsItemSelected(Launcher.menuItem(activity, "About")));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup content = about.findViewById(android.R.id.content);
		assertEquals(app.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void turningTheDeviceToastsWithoutRecreating() 
	{
		launch();
		RuntimeEnvironment.setQualifiers("+land");
		// The controller recreates the activity unless the activity declares that it handles the
		// change itself; assertSame checks that it was kept.
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		assertEquals("landscape", ShadowToast.getTextOfLatestToast());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		assertEquals("portrait", ShadowToast.getTextOfLatestToast());
		assertSame(activity, controller.get());
	}

	@Test
	public void adsShowWhileNoAdIsNotBought() 
	{
		launch();
		assertTrue(ShadowToast.showedToast("Video Finished"));
		assertEquals(View.VISIBLE, view(R.id.adlayout).getVisibility());
		assertTrue(prefs.getBoolean("SHOWADS", false));
		assertNotNull(Launcher.menuItem(activity, "No Ad"));
		// mpv is reached directly. A load with no ad unit id fails, and a failed load must hide
		// the ad layout.
		activity.mpv.setAdUnitId(null);
		activity.mpv.loadAd();
		assertEquals(View.GONE, view(R.id.adlayout).getVisibility());
	}

	@Test
	public void boughtNoAdTurnsAdsOffNowAndAtTheNextLaunch() 
	{
		// Marked bought before launch, so the inventory query at start already finds the item.
		IabHelper.setOwned(app.getString(R.string.NOAD_KEY), true);
		launch();
		assertEquals(View.GONE, view(R.id.adlayout).getVisibility());
		assertFalse(prefs.getBoolean("SHOWADS", true));
		assertNull(Launcher.menuItem(activity, "No Ad"));
		// With SHOWADS stored false, a second launch never creates mpv and shows no toast at all,
		// so the toast count stays where it was.
		controller.pause().stop().destroy();
		int toasts = ShadowToast.shownToastCount();
		ShowStations next = Robolectric.buildActivity(ShowStations.class).setup().get();
		assertEquals(View.GONE, next.findViewById(R.id.adlayout).getVisibility());
		assertNull(next.mpv);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void buyingNoAdFailsUnpaidAndTurnsAdsOffOnceBought() 
	{
		launch();
		// The billing helper fails a purchase of any item that is not marked owned, so ads stay
		// on. Once the item is owned, the same pick succeeds, hides the ads and stores SHOWADS
		// false.
		activity.onOptionsItemSelected(Launcher.menuItem(activity, "No Ad"));
		Launcher.idle();
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
		assertEquals(View.VISIBLE, view(R.id.adlayout).getVisibility());
		IabHelper.setOwned(app.getString(R.string.NOAD_KEY), true);
		activity.onOptionsItemSelected(Launcher.menuItem(activity, "No Ad"));
		Launcher.idle();
		assertEquals("Thank you for purchasing NO ADS", shadowOf(latestDialog()).getMessage().toString());
		assertEquals(View.GONE, view(R.id.adlayout).getVisibility());
		assertFalse(prefs.getBoolean("SHOWADS", true));
	}

	private static long wallPosts() 
	{
		// Counts wall posts from the Request class's log lines, which it writes only while
		// REQUESTS logging is enabled.
		return ShadowLog.getLogsForTag("Request").stream().filter(log -> log.msg.startsWith("POST me/feed")).count();
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException 
	{
		// Polls with real sleeps rather than idling the looper, for at most 50 × 100 ms = 5 s; a
		// final check decides, so a condition met after the last sleep still counts.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	@Test
	public void facebookLoginAsksToPublishThenSharesWhatPlaysUntilLogout() throws Exception 
	{
		launch();
		ImageView facebook = view(R.id.imageButton1);
		assertEquals(R.drawable.login, Launcher.imageOf(facebook));
		facebook.performClick();
		Launcher.idle();
		assertEquals(R.drawable.logout, Launcher.imageOf(facebook));
		// The first tap after login only asks for publish_actions and posts nothing; the wall post
		// comes with the next tap.
		tap(0);
		assertTrue(await(() -> Session.getActiveSession().getPermissions().contains("publish_actions")));
		assertEquals(0, wallPosts());
		Launcher.idle();
		tap(0);
		assertTrue(await(() -> wallPosts() == 1));
		String post = ShadowLog.getLogsForTag("Request").stream().filter(log -> log.msg.startsWith("POST")).findFirst().get().msg;
		assertTrue(post, post.contains("message=Listening Radio Mirchi with Free Hindi Radio app in Android market ("
				+ app.getString(R.string.APP_URL) + ")"));
		facebook.performClick();
		Launcher.idle();
		assertEquals(R.drawable.login, Launcher.imageOf(facebook));
		// After logout a tap must post nothing; a second of real time gives any stray post the
		// chance to be logged.
		tap(1);
		Thread.sleep(1000);
		assertEquals(1, wallPosts());
	}
}
