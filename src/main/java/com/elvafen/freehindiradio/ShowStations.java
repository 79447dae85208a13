/*
 * Lists radio stations read from the bundled radios.xml asset, streams the chosen one through a
 * single reused MediaPlayer, and keeps a per-station count of play attempts and successful
 * preparations in SharedPreferences so each row can show a reliability percentage. Around this it
 * runs AdColony interstitials and a MoPub banner, gated by a showAds flag that is cached in
 * preferences and later corrected by the Play billing inventory or a No Ad purchase. It also
 * manages a Facebook session whose state drives the login/logout button and lets a listening
 * message be posted on station selection. onCreate's order matters: the cached ad flag is read
 * before setupUI decides on ads, and setupUI finds the views that setupFacebook and
 * continueProcessing then use.
 */
package com.elvafen.freehindiradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;
import com.elvafen.freehindiradio.model.Station;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.OnAdFailedListener;
import com.mopub.mobileads.MoPubView.OnAdLoadedListener;
import com.zalnorio.library.zalnorio;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the MediaPlayer callbacks itself, so the one player instance reports prepared, error
 * and completion events straight back into this activity's state.
 */
public class ShowStations extends Activity implements AdColonyVideoListener, OnCompletionListener, OnPreparedListener,
		OnErrorListener 
{
	private static final String TAG = "Hindi Radio";
	/**
	 * Permission checked by hasPublishPermission and requested when a station is picked without
	 * it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Backing list for the adapter; loadStations replaces the whole object, so any adapter must be
	 * built after that call to see the new list.
	 */
	List<Station> model = new ArrayList<Station>();	
	StationListAdapter adapter=null;
	/**
	 * Created lazily on the first selection, reset and reused for every later one, and released in
	 * onDestroy.
	 */
	private MediaPlayer mp = null;
	private LinearLayout nowplayingView = null, adLayout = null;	 
	/**
	 * Set once prepareAsync has been issued for a station and cleared by stop, completion or
	 * error; fillStationInfo reads it when preparation finishes.
	 */
	private Station currentStation = null;
	private TextView stationNameToShow = null, stationDescToShow = null;
	private ImageView stationLogoToShow = null, playingicon = null, interneticon = null;  
	private ImageButton fbButton = null;
	MoPubView mpv;
	/**
	 * Shown on each selection and dismissed by whichever of prepared, error, completion or stop
	 * comes first.
	 */
	ProgressDialog progDailog = null;
	/**
	 * Starts true, is overwritten from preferences before the UI is built, then by the inventory
	 * query or a purchase; adjustAds persists every change.
	 */
	private boolean showAds = true;
	/**
	 * Refreshes the Facebook button whenever the session changes state without an error.
	 */
	private StatusCallback statusCallback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			if (exception == null)
				updateView();
			else
				Log.v("Facebook test", "Exception: " + exception.getLocalizedMessage());
		}
	};
	
	ServiceConnection mServiceConn = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	IInAppBillingService mService;	
	IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_stations);
		printHash();
		getShowAdsStatus();
		setupBilling();
		setupUI();
		startZalnorio();
		setupFacebook(savedInstanceState);
		continueProcessing();
	}

	/**
	 * Configures AdColony with the ids from resources, locks phones (not tablets) to portrait, and
	 * shows a video ad; runs only from setupUI when ads are enabled.
	 */
	private void showInterstitials() 
	{
		// Configure AdColony
		AdColony.configure(ShowStations.this, "1.0", getString(R.string.ADCOLONY_ID), getString(R.string.ADCOLONY_INT)); 
		// Play an interstitial ad (optional)
		if(!AdColony.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		AdColonyVideoAd ad = new AdColonyVideoAd();
		ad.show(ShowStations.this);
	}

	/**
	 * Keeps the banner container hidden until an ad actually loads; with autorefresh on, each
	 * later load or failure toggles it again.
	 */
	private void showAd()
	{
		adLayout.setVisibility(View.GONE);  
		mpv = (MoPubView) findViewById(R.id.adview);
		mpv.setAdUnitId(getString(R.string.MOPUB_ID));
		mpv.setAutorefreshEnabled(true);
		mpv.setOnAdLoadedListener(new OnAdLoadedListener() 
		{
			@Override
			public void OnAdLoaded(MoPubView adView) 
			{
				Log.v(TAG, "Ad successfully loaded.");
				adLayout.setVisibility(View.VISIBLE); 
			}				
		});
		mpv.setOnAdFailedListener(new OnAdFailedListener() 
		{
			@Override
			public void OnAdFailed(MoPubView adView) 
			{ 
				Log.v(TAG, "Ad failed.");
				adLayout.setVisibility(View.GONE); 
			}
		});
		mpv.loadAd();
	}

	/**
	 * Logs the message as an error and also shows it to the user in an alert.
	 */
	void complain(String message) 
	{
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) 
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}	

	/**
	 * Binds the billing helper with the key from resources; on a successful setup it queries owned
	 * items asynchronously, and on failure it only logs, so the showAds value cached in
	 * preferences stays in effect.
	 */
	private void setupBilling()
	{
		mHelper = new IabHelper(this, getString(R.string.BILLING_KEY));
		mHelper.enableDebugLogging(true);
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) 
				{
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				// Hey, we have a connection with the In-app Billing service.
				// We can query the inventory.
				Log.d(TAG, "Setup successful. Querying inventory.");    		
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// Runs on the billing result; a failure alerts the user and leaves showAds unchanged.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");    		
			// Is it a failure?
			if (result.isFailure()) 
			{
				complain("Failed to query inventory: " + result);
				return;
			}    		
			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */ 
			// Do we have the premium upgrade?
			Purchase noadPurchase = inventory.getPurchase(getString(R.string.NOAD_KEY));
			// Ads turn off only when the No Ad item is owned, its purchase state is 0 (Play
			// billing's completed state) and payload verification passes; any other case turns
			// them back on.
			showAds = !(noadPurchase != null && noadPurchase.getPurchaseState() == 0 && verifyDeveloperPayload(noadPurchase));
			// Persists the new flag and shows or hides the banner to match it.
			adjustAds();
			Log.v(TAG, "User " + (showAds ? "hasn't bought NO Ads" :  "has bought No Ads"));
			Log.v(TAG, "Initial inventory query finished; enabling main UI."); 
		}
	};	

	private OnItemClickListener onListClick =  new OnItemClickListener()
	{
		// Stops any current stream, counts an attempt, optionally posts to Facebook, and starts
		// async preparation of the chosen URL.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(currentStation!=null)
				ShowStations.this.stop();  
			nowplayingView.setVisibility(View.GONE);
			progDailog = ProgressDialog.show(ShowStations.this, "","Please wait....", true);
			final Station station=model.get(position);
			Log.v("SELECTED Station", station.getName());
			// Counted before playback begins, so a stream that never prepares lowers the station's
			// reliability figure.
			ShowStations.this.countstationForPlaying(station.getName());
			final Session session = Session.getActiveSession();
			if (session != null) 
			{
				// The Graph requests block (executeAndWait), so posting is moved off the main
				// thread; without the permission, it requests it now and a post can only happen on
				// a later selection.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if(hasPublishPermission())
								postOnWall("Listening "+ station.getName()+ " with "+ getString(R.string.app_display_name)
										+ " app in Android market ("+getString(R.string.APP_URL)+")");
							else
								session.requestNewPublishPermissions(new Session.NewPermissionsRequest(ShowStations.this, PERMISSIONS));		                	
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
			try
			{
				// An existing player is stopped and reset back to the idle state, since
				// setDataSource is only accepted there.
				if(mp==null)
					mp = new MediaPlayer();	 
				else
				{
					mp.stop();
					mp.reset();
				}
				mp.setDataSource(station.getUrl());
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnPreparedListener(ShowStations.this);
				mp.setOnErrorListener(ShowStations.this);
				mp.setOnCompletionListener(ShowStations.this);
				// Returns immediately; the result arrives later through onPrepared or onError on
				// this activity.
				mp.prepareAsync();
				zalnorio.Instance().postEvent(station.getName()); 
				currentStation= station;
				Log.d(TAG, "LoadClip Done");	
			}
			catch(Throwable t)
			{
				Log.d(TAG,t.toString());
			}
		}
	};

	/**
	 * The Retry button re-runs the connectivity check, which either loads the list or shows this
	 * dialog again.
	 */
	private DialogInterface.OnClickListener onInternetClick= new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog,int which) 
		{
			Toast.makeText(getApplicationContext(), "Checking for internet...", Toast.LENGTH_SHORT).show();
			continueProcessing();  
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Rejects failed or unverified purchases with an alert; only a successful purchase of the
		// No Ad item changes the ad state.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Is it a failure?
			if (result.isFailure()) 
			{
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) 
			{
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}
			Log.d(TAG, "Purchase successful.");
			if (purchase.getSku().equals(getString(R.string.NOAD_KEY))) 
			{
				Log.d(TAG, "No Ad purchased. Congratulating user."); 
				alert("Thank you for purchasing NO ADS");
				showAds = false;
				adjustAds();
			}
		}
	};   	

	/**
	 * Adapter over the shared model list, inflating R.layout.row and recycling rows through a
	 * holder kept in each row's tag.
	 */
	class StationListAdapter extends ArrayAdapter<Station> 
	{
		public StationListAdapter() 
		{
			super(ShowStations.this,R.layout.row,model);
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			StationListHolder holder =  null;
			// New rows get a fresh holder; a recycled row reuses the holder stored on it, avoiding
			// repeated findViewById calls.
			if(row == null) 
			{
				LayoutInflater inflater=getLayoutInflater();
				row = inflater.inflate(R.layout.row,parent,false);
				holder = new StationListHolder(ShowStations.this,row);
				row.setTag(holder);
			}
			else
				holder = (StationListHolder)row.getTag();
			holder.populateFrom(model.get(position));   
			return(row);
		}
	}


	/**
	 * Static, so it holds no activity reference except the Context passed in, which it uses for
	 * preferences and resource lookups.
	 */
	static class StationListHolder 	
	{
		private TextView name = null, otherdata = null;
		private ImageView icon = null;
		private Context ctx = null;
		StationListHolder(Context lCtx, View row)
		{
			ctx = lCtx;
			name = (TextView)row.findViewById(R.id.name);
			otherdata = (TextView)row.findViewById(R.id.otherdata);
			icon=(ImageView)row.findViewById(R.id.icon);
		}
		void populateFrom(Station station)
		{
			name.setText(station.getName());
			SharedPreferences pref = ctx.getSharedPreferences(ctx.getString(R.string.PREF_KEY), MODE_PRIVATE);
			// Stored as "total::played" under the station name; an unseen station defaults to
			// "0::0".
			String[] allData = pref.getString(station.getName(), "0::0").split("::");
			int total = Integer.parseInt(allData[0]);
			int played = Integer.parseInt(allData[1]);
			String toDisplay = "";
			// With no attempts the label stays empty, which also avoids dividing by zero; for
			// "4::3", 3*100.0/4 = 75.0 shows "75% reliable", and "3::2" truncates 66.67 to "66%".
			if(total>0)
			{
				toDisplay = (int)(played*100.0/total) + "% reliable";
				Log.v(TAG, station.getIcon() + " will display: " + toDisplay);
			}
			otherdata.setText(toDisplay);
			// The icon attribute is a drawable name, resolved to a resource id at runtime.
			icon.setImageResource(ctx.getResources().getIdentifier(station.getIcon(), "drawable", ctx.getPackageName()));
		}
	}

	boolean verifyDeveloperPayload(Purchase purchase) 
	{
		return true;
	}
	
	/**
	 * Logs the Base64-encoded SHA-1 digest of each signing certificate of this package; lookup or
	 * algorithm failures are ignored.
	 */
	private void printHash(){
    	Log.v("test","hello.....");
    	try {
    	    PackageInfo info = getPackageManager().getPackageInfo(
    	            "com.elvafen.freehindiradio", 
    	            PackageManager.GET_SIGNATURES);
    	    for (Signature signature : info.signatures) {
    	        MessageDigest md = MessageDigest.getInstance("SHA");
    	        md.update(signature.toByteArray());
    	        String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
    	        Log.v("KeyHash:", keyHash);
    	    }
    	} catch (NameNotFoundException e1) {
    	} 
    	catch (NoSuchAlgorithmException e) {
    	}
    }
	
	/**
	 * Reads the cached ad flag, defaulting to true, so setupUI can decide on ads before the async
	 * billing query returns.
	 */
	private void getShowAdsStatus() 
	{
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREF_KEY), MODE_PRIVATE);
		showAds = pref.getBoolean("SHOWADS", true);
	}

	private void setupUI() 
	{
		playingicon =(ImageView)findViewById(R.id.playingicon); 
		interneticon=(ImageView)findViewById(R.id.interneticon);
		adLayout = (LinearLayout) findViewById(R.id.adlayout); 
		fbButton = (ImageButton) findViewById(R.id.imageButton1);
		// With ads disabled, no AdColony or MoPub setup happens at all and mpv stays null.
		if(showAds)
		{	
			showInterstitials(); 
			showAd();
		}
		else
			adLayout.setVisibility(View.GONE); 
		stationNameToShow = (TextView) findViewById(R.id.stationname);
		stationDescToShow = (TextView) findViewById(R.id.stationdetails);
        stationDescToShow.setMovementMethod(new ScrollingMovementMethod());
		stationLogoToShow =	(ImageView) findViewById(R.id.stationlogo);
		if(nowplayingView==null)
			nowplayingView = (LinearLayout) findViewById(R.id.nowplayingpanel);
		nowplayingView.setVisibility(View.GONE);	
		// Stops playback if a station was requested and always hides the now-playing panel.
		final ImageButton stopButton = (ImageButton) findViewById(R.id.button1);
		stopButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(currentStation != null)
					stop();
				nowplayingView.setVisibility(View.GONE);
			}
		});
		final ImageButton button = (ImageButton) findViewById(R.id.aboutButton);
	    // Null-checked, so layouts without an about button are tolerated.
	    if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
	    			ShowStations.this.startActivity(aboutIntent);
	          }
	         });
	    }
	}

	/**
	 * Uses the active Facebook session if one exists; otherwise it restores one from saved state
	 * or creates a new one. Only a session with a cached token (CREATED_TOKEN_LOADED) is opened
	 * here without user interaction, and updateView then relies on fbButton having been found by
	 * setupUI.
	 */
	private void setupFacebook(Bundle savedInstanceState) 
	{
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		Session session = Session.getActiveSession();
		if (session == null) 
		{
			if (savedInstanceState != null) 
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			if (session == null) 
				session = new Session(this);
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) 
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		}
		updateView();
	}

	private boolean hasPublishPermission() 
	{
	    Session session = Session.getActiveSession();
	    // True only when a session exists and already holds publish_actions.
	    return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Blocking, so it must run off the main thread. A GET on "me" must return HTTP 200 before the
	 * message is posted to "me/feed"; any exception is only printed.
	 */
	public void postOnWall(String msg) 
	{
	    Log.d("Tests", "Testing graph API wall post");
	    try 
	    {
	        final Session session = Session.getActiveSession();
	        Request req = new Request(session, "me");
	        Response response = req.executeAndWait();
	        if (response.getConnection().getResponseCode() == 200) 
	        {
	            // post to wall
	            Bundle parameters = new Bundle();
	            parameters.putString("message", msg);                   
	            parameters.putString("description", "test test test");
	            Request postRequest = new Request(session, "me/feed", parameters, HttpMethod.POST);
	            Response postResponse = postRequest.executeAndWait();
	            Log.d("Tests", "got response: " + postResponse.getConnection().getResponseCode());
	        }
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Switches the button between logout and login images and listeners according to whether the
	 * active session is open.
	 */
	public void updateView()
	{
		final Session session = Session.getActiveSession();
		Log.v("Facebook Test", "Status: " + session.getState().toString()); 
		if(session.isOpened())
		{
			fbButton.setImageResource(R.drawable.logout);
			
			fbButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	Log.v(TAG, "Clicked logout");
		            onClickLogout();
		        }
		    });
		}
		else
		{
			fbButton.setImageResource(R.drawable.login);
			fbButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	Log.v(TAG, "Clicked Login");
		            onClickLogin();
		        }
		    });
		}
	}

	/**
	 * A session that is neither opened nor closed, such as a fresh one, is opened in place; a
	 * closed session cannot reopen, so openActiveSession creates a new one and allows the login
	 * UI.
	 */
	private void onClickLogin() 
	{
		Log.v(TAG, "Logging in...");
	    Session session = Session.getActiveSession();
	    if (!session.isOpened() && !session.isClosed())
	    	session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
	    else
	    	Session.openActiveSession(this, true, statusCallback);
	}

	/**
	 * Clearing the token means the next launch will not find CREATED_TOKEN_LOADED and will need a
	 * full login.
	 */
	private void onClickLogout() 
	{
		Log.v(TAG, "Logging out...");
	    Session session = Session.getActiveSession();
	    if (!session.isClosed())
	    	session.closeAndClearTokenInformation();
	}

	/**
	 * Runs in onCreate before the list is bound, so it precedes any postEvent call made from a
	 * selection.
	 */
	private void startZalnorio()
	{
		zalnorio.Instance ().Start(getString(R.string.ZALNORIO_KEY),this);
	}

	/**
	 * Increments only the total; for example "4::3" becomes "5::3".
	 */
	private void countstationForPlaying(String stationname)
	{
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREF_KEY), MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();  
		String newVal = "";
		String[] arr = pref.getString(stationname, "0::0").split("::");
		int all = Integer.parseInt(arr[0]);
		int success  = Integer.parseInt(arr[1]);
		newVal  = (all+1) +"::"+success;
		editor.putString(stationname, newVal);				  
		editor.commit(); 
  	  	Log.v(TAG, "Playing count for " + newVal);
	}

	/**
	 * Increments only the played count; for example "5::3" becomes "5::4", which the row shows as
	 * 80%.
	 */
	private void countstationForSuccess(String stationname)
	{ 
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREF_KEY), MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();  
		String newVal = "";
		String[] arr = pref.getString(stationname, "0::0").split("::");
		int all = Integer.parseInt(arr[0]);
		int success  = Integer.parseInt(arr[1]);
		newVal  = (all) +"::"+((success+1));
		editor.putString(stationname, newVal);				  
		editor.commit(); 
  	  	Log.v(TAG, "Success count for " + newVal);
	}

	/**
	 * Only shows a toast naming the new orientation; no layout is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Requires an active network that is both available and connected; the internet icon is turned
	 * green on success but never reset here.
	 */
	private boolean isInternetOn() 
	{
		boolean internetOn = false;
		ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) 
		{
			internetOn = true;
			interneticon.setImageResource(R.drawable.bullet_green);
		}
		return internetOn;
	}

	/**
	 * Called from onPrepared, so reaching it is what counts as a successful play for the
	 * reliability figure.
	 */
	private void fillStationInfo()
	{
		stationNameToShow.setText(currentStation.getName());
		stationDescToShow.setText(currentStation.getDetail());
		nowplayingView.setVisibility(View.VISIBLE);   		
		playingicon.setImageResource(R.drawable.bullet_green);
		stationLogoToShow.setImageResource(getResources().
				getIdentifier(currentStation.getIcon(), "drawable", getPackageName()));
		countstationForSuccess(currentStation.getName());
	}

	/**
	 * Each radio element becomes a Station from its name, image, url and detail attributes; DOM
	 * returns an empty string for an absent attribute. Any parsing failure is rethrown as a
	 * RuntimeException, which ends the activity.
	 */
	private void loadStations()
	{
		model = new ArrayList<Station>();
		DocumentBuilderFactory fact=DocumentBuilderFactory.newInstance();
		DocumentBuilder DB;
		try 
		{
			DB = fact.newDocumentBuilder();
			InputStream ip = null;
			try
			{
				ip = getApplicationContext().getAssets().open("radios.xml");
			}
			catch (FileNotFoundException e)
			{			
				Log.v(TAG, "File open failed");
			}
			Document dom = DB.parse(ip);
			ip.close();
			NodeList items = dom.getDocumentElement().getElementsByTagName("radio");
			for (int i = 0; i < items.getLength(); i++) 
			{
				Station station = new Station();
				Element radio = (Element)items.item(i);
				station.setName(radio.getAttribute("name"));
				station.setIcon(radio.getAttribute("image"));
				station.setUrl(radio.getAttribute("url"));
				station.setDetail(radio.getAttribute("detail"));
				model.add(station);
			}
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);	 
		}
	}

	/**
	 * Offline, it shows a Retry dialog that loops back here; online, it loads the stations and
	 * binds a new adapter, built after loadStations so it wraps the freshly created list.
	 */
	private void continueProcessing()
	{
		if(!isInternetOn())
		{
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(ShowStations.this).create();
			alertDialog.setTitle("zalnorio");
			alertDialog.setMessage("No Internet Available");
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Retry" ,onInternetClick);
			alertDialog.show();
		}
		else
		{
			loadStations();
			ListView list=(ListView)findViewById(R.id.items);
			adapter=new StationListAdapter();
			list.setAdapter(adapter);
			list.setOnItemClickListener(onListClick);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_show_stations, menu);
		return true;
	}


	/**
	 * Once ads are off, the No Ad entry is removed each time the menu is prepared so the item
	 * cannot be bought twice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if(!showAds)
		{
			MenuItem existingItem = menu.findItem(R.id.noad_menu);
			if (existingItem != null) 
				Log.v(TAG, "Menu still exists");
			menu.removeItem(R.id.noad_menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Starts playback, fills the now-playing panel (which also counts a success), then dismisses
	 * the progress dialog.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		Log.d(TAG, "Stream is prepared");
		mp.start();
		fillStationInfo();
		if(progDailog != null)
			progDailog.dismiss();   
	}

	/**
	 * Turns the status icon red and clears currentStation before stopping the player, so later
	 * callbacks see no active station.
	 */
	private void stop() 
	{
		playingicon.setImageResource(R.drawable.bullet_red);
		if(currentStation!=null)
		{
			currentStation = null;
		}
		if(mp!=null)
			mp.stop();
		if(progDailog != null)
			progDailog.dismiss();   
	}

	/**
	 * The status callback is registered only while the activity is visible and removed again in
	 * onStop.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	/**
	 * Forwards results to the session so the Facebook login and permission flows can complete.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Saves the session so setupFacebook can restore it after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}  
	
	@Override
	public void onPause()
	{
		super.onPause(); 
		AdColony.pause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AdColony.resume(this);
	}


	/**
	 * Stops and releases the player, drops the billing helper, and destroys the banner if one was
	 * created.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		playingicon.setImageResource(R.drawable.bullet_red);
		stop();
		if(mp != null)
			mp.release();
		Log.d(TAG, "Destroying helper.");
		mHelper = null;
		// The ad view only exists when ads were shown
		if(mpv != null)
			mpv.destroy();
	}	

	
	/**
	 * Called when a stream ends; hides the panel and runs the same cleanup as the stop button.
	 */
	@Override
    public void onCompletion(MediaPlayer mp) 
    {    
		nowplayingView.setVisibility(View.GONE);
		currentStation = null;
		stop();
		if(progDailog != null)
			progDailog.dismiss();   
    }

	/**
	 * Shows the error toast only if a station was active; returning true marks the error handled,
	 * so MediaPlayer does not also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{	
		playingicon.setImageResource(R.drawable.bullet_red);
		if(currentStation!=null)
		{
			Toast.makeText(this,R.string.err_txt,Toast.LENGTH_SHORT).show();  
			currentStation = null;
		}
		if (progDailog != null) 
			progDailog.dismiss(); 
		return true;
	} 
	
	/**
	 * Menu items are matched by their titles, so renaming "About" or "No Ad" in the menu resource
	 * breaks these branches; 10001 is the request code for the purchase flow.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getTitle().equals("About"))
		{
			Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
			ShowStations.this.startActivity(aboutIntent);
		}
		else if(item.getTitle().equals("No Ad"))
		{
			if (!mHelper.subscriptionsSupported()) 
				complain("Subscriptions not supported on your device yet. Sorry!");
			else
				mHelper.launchPurchaseFlow(this, getString(R.string.NOAD_KEY), 10001 , mPurchaseFinishedListener, "");			
		}
		return(true);
	}
	
	/**
	 * Persists the flag so the next launch's getShowAdsStatus sees it, then shows or hides the
	 * banner container.
	 */
	private void adjustAds()
	{
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREF_KEY), MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putBoolean("SHOWADS", showAds);
		editor.commit(); 
		if(showAds)
			adLayout.setVisibility(View.VISIBLE);   
		else
			adLayout.setVisibility(View.GONE);  
	}

	@Override
	public void onAdColonyVideoStarted() 
	{
		Log.v(TAG, "AdColony Video started");
	}

	/**
	 * Only shows a toast; ad state is not changed when the video ends.
	 */
	@Override
	public void onAdColonyVideoFinished() 
	{ 
		Toast.makeText(this, "Video Finished", Toast.LENGTH_SHORT).show();  
	}	
}
