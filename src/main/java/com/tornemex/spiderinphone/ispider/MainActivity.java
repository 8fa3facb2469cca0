/*
 * Drives the settings screen that starts the background service. Each widget loads its value from
 * shared preferences and writes changes back at once, and the start button runs through the
 * overlay permission check to startSpiderService, which passes those values as intent extras and
 * sends the user to the home screen. Starting sets a stored flag that checkLaunchedFromStart reads
 * and clears on the next onCreate or onNewIntent; onResume then offers at most one of a rate
 * dialog, a delayed interstitial or a more-apps dialog, gated by stored timestamps. Each resume
 * also stops the service unless it follows the overlay settings screen. Interstitials come from
 * the IronSource SDK and an InterstitialAds manager, and IronSource failures fall back to
 * reloading the manager.
 */
package com.tornemex.spiderinphone.ispider;

import app.ads.AdListener;
import app.ads.RequestTask;
import app.ads.InterstitialAds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import prefs.PreferenceStore;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import tasks.DelayedAdRunnable;

import java.util.Timer;
import java.util.TimerTask;

// ==========================================================================================
//
//	 Class MainActivity
//
//   The main application activity.
//
//  ==========================================================================================



public class MainActivity extends Activity implements AdListener, InterstitialListener
{

	// preference manager
	public PreferenceStore preferenceStore;

    // loading layout
    public RelativeLayout loadingView;

    // interstitials
    public InterstitialAds interstitialManager;
    
    // user define delay edit box
    public EditText delayEditText;

    // delay radio button ids
    public static final int[] radioButtonIds = { R.id.rg_immediately, R.id.rg_10sec, R.id.rg_custom };

    /**
     * Cached in onCreate and read by onCreateDialog for the info message.
     */
    public Resources resources;

    /**
     * Set by checkLaunchedFromStart in onCreate and onNewIntent; onResume consumes and clears it,
     * so the prompt logic runs once per launch from start.
     */
    public boolean checkOnResume = false;
    /**
     * Counts consecutive invalid custom delays in startSpiderService; the third failure restores
     * 15 and returns this to 0, and any successful start also resets it.
     */
    public int retryCount = 0;

    /**
     * One-shot timer that fires ShowAdTask; replaced in onResume and cancelled in onStop.
     */
    public Timer adTimer;
	/**
	 * Guards adTimer, because onResume and onStop both cancel and replace it.
	 */
	public final Object timerLock = new Object();

    /**
     * Set in onActivityResult for the overlay settings screen, which the framework calls before
     * onResume, so that resume skips stopping the service; cleared there and in onPause.
     */
    public boolean overlayRequested = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // resources
        resources = getResources();

        // get the shared preferences
        if (PreferenceStore.instance == null)
        {
            // A process-wide instance created by whichever activity runs first; it must exist
            // before checkLaunchedFromStart below, which reads preferences through it.
            PreferenceStore.instance = new PreferenceStore(this);
        }
        preferenceStore = PreferenceStore.instance;

        // check if the activity was lunched by pressing start button on the service notification
        checkOnResume = checkLaunchedFromStart();
        
        // content View
        setContentView(R.layout.activity_main);

        // init interstitials
        initInterstitial();

        // get loading view
        loadingView = (RelativeLayout) findViewById(R.id.loading_view);

        // get edit box
        delayEditText = (EditText) findViewById(R.id.ed_delay_custom);
        // Shows the last saved custom delay, or 15 if none was saved; the text is validated and
        // saved again only when start is pressed with the custom option selected.
        delayEditText.setText("" + preferenceStore.preferences.getInt("spiderinphone.showdelay.user", 15));

        // radio group delay
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_group);
        // The stored index 0, 1 or 2 selects the matching id in radioButtonIds, so the stored
        // value has to stay in that range for this lookup to work.
        radioGroup.check(radioButtonIds[preferenceStore.preferences.getInt("spiderinphone.showdelay", 0)]);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// get the radio button id index
				int index=1;
				// Maps the checked id back to its position in radioButtonIds; an id that is not
				// found keeps the default index 1. Example: checking rg_custom stores 2, which
				// startSpiderService treats as the custom-delay case.
				for (int i=0; i<radioButtonIds.length; i++)
				{
					if (checkedId == radioButtonIds[i])
					{
						index = i;
						break;
					}
				}

				// save to preferences
				SharedPreferences.Editor editor = preferenceStore.preferences.edit();
				editor.putInt("spiderinphone.showdelay", index);
				editor.commit();
			}
		});

        // checkBox icon no icon
        CheckBox noMonitorIconCheckBox = (CheckBox) findViewById(R.id.checkbox_noticon);
        // This state round-trips through spiderinphone.iconTransparent, which startSpiderService
        // forwards to the service as spiderinphone.transparent.icon.
        boolean isIconTransparent = preferenceStore.preferences.getBoolean("spiderinphone.iconTransparent", false);
        noMonitorIconCheckBox.setChecked(isIconTransparent);
        noMonitorIconCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = preferenceStore.preferences.edit();
				editor.putBoolean("spiderinphone.iconTransparent", isChecked);
				editor.commit();
			}
		});

        // animal zoom setup
        int progressValue = preferenceStore.preferences.getInt("spiderinphone.animalSize", 0);
        final AnimalZoomPreview zoomPreview = (AnimalZoomPreview) findViewById(R.id.iv_zoomPreview);
        // Progress p maps to zoom 1 + p/100, so 50 gives 1.5, which setZoom multiplies by the
        // preview's base scale.
        zoomPreview.setZoom(1+ (float)progressValue/(float)100 );

        // animal zoom seek bar
        final SeekBar sb_animalZoom = (SeekBar) findViewById(R.id.sb_animalZoom);
        sb_animalZoom.setProgress(progressValue);
        sb_animalZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// save user select
				SharedPreferences.Editor editor = preferenceStore.preferences.edit();
				// Saved only when the drag ends, while onProgressChanged updates the preview on
				// every step; the service later gets this raw progress as
				// spiderinphone.animal.size.
				editor.putInt("spiderinphone.animalSize", seekBar.getProgress());
				editor.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Uses the same 1 + progress/100 mapping as the initial setup, so the preview
				// matches the saved value.
				float value = 1+ (float)sb_animalZoom.getProgress()/(float)100; 
				zoomPreview.setZoom(value);
			}
		});
    }



    /**
     * @return True if the activity was launched by pressing the start button. False otherwise.
     */
    public final boolean checkLaunchedFromStart()
    {
    	// The flag is written by startSpiderService and cleared here on read, so a later onCreate
    	// or onNewIntent without a new start does not see it.
    	boolean buttonStartPressed = preferenceStore.preferences.getBoolean("spiderinphone.buttonStartPressed", false);

       	// clear button start pressed flag
        if (buttonStartPressed)
        {
        	// reset the button start pressed flag
        	SharedPreferences.Editor editor = preferenceStore.preferences.edit();
        	editor.putBoolean("spiderinphone.buttonStartPressed", false);
        	editor.commit();
        }

        boolean removeSpider = false;
        Bundle extras = getIntent().getExtras();
        // An intent carrying bundle.removeSpider set to true also counts; the extra is removed
        // from the held intent so the same intent is not counted twice.
        if ((extras != null) && extras.getBoolean("bundle.removeSpider"))
        {
        	// reset the flag to allow spider returns to the screen
        	getIntent().removeExtra("bundle.removeSpider");
        	removeSpider = true;
        }

        return buttonStartPressed || removeSpider;
    }



    /**
     * Request android overlay permission, or start the service if it is already granted.
     *
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void checkOverlayPermission()
    {
        // Only on the first missing-permission call is explanatory dialog 4 shown, after the shown
        // flag is stored; every later call opens the system overlay settings for this package with
        // request code 546, which onActivityResult handles.
        if (!Settings.canDrawOverlays(this))
        {
            if (!preferenceStore.preferences.getBoolean("spiderinphone.permissionDialogPermissionAppered", false))
            {
                // show dialog with permission instructions
                SharedPreferences.Editor editor = preferenceStore.preferences.edit();
                editor.putBoolean("spiderinphone.permissionDialogPermissionAppered", true);
                editor.commit();
                this.showDialog(4);
            }
            else
            {
                // no first time dialog show just launch the permission activity
                startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())), 546);
            }
        }
        else
        {
            // Permission is already granted, so the service starts without a dialog.
            startSpiderService();
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public final void requestOverlayPermissionDialog()
    {
        // Runs after the overlay settings screen returns: if the permission is still missing,
        // dialog 3 is shown, and its again button loops back to checkOverlayPermission; if
        // granted, the service starts.
        if (!Settings.canDrawOverlays(this))
        {
            // No dialog is shown while the activity is finishing.
            if (!this.isFinishing())
            {
                // showDialog is called on the main thread; from any other thread the call is
                // posted through runOnUiThread.
                if (Looper.getMainLooper().getThread() == Thread.currentThread())
                {
                    this.showDialog(3);
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // non UI thread to show dialog
                            MainActivity.this.showDialog(3);
                        }
                    });
                }
            }
        }
        else
        {
            startSpiderService();
        }
    }


    /**
     * Init IronSource interstitials.
     */
    public final void initInterstitial()
    {
        // Interstitial IS listener
        IronSource.setInterstitialListener(this);

        // init ad units IS
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        // interstitial manager
        interstitialManager = new InterstitialAds(this, "MainInterstitial");
        // Runs from onCreate and from onNewIntent, each time replacing interstitialManager with a
        // new instance. The listener is this activity, and onActivityResult casts it back to
        // MainActivity.
        interstitialManager.listener = this;
        loadInterstitialIfNeeded();

    }


    /**
     * Load IronSource interstitial if none is ready.
     */
    public final void loadInterstitialIfNeeded()
    {
        // Skips the request while an IronSource interstitial is loaded, so repeated calls from
        // onResume, onInterstitialAdClosed and onActivityResult do not load it again.
        if ( !IronSource.isInterstitialReady() ) IronSource.loadInterstitial();
    }


    /**
     * Start the Spider In Phone service in the background.
     *
     */
    public final void startSpiderService()
    {
        // set at least once run value
        SharedPreferences.Editor runEditor = preferenceStore.preferences.edit();
        // Written on every start attempt before the delay check, so it is set even when an invalid
        // custom delay stops the start below.
        runEditor.putBoolean("spiderinphone.atLeastOneRun", true);
        runEditor.commit();

        // user delay selection
    	int index = preferenceStore.preferences.getInt("spiderinphone.showdelay", 0);

    	// Index 2 is the custom option: the typed text must parse as an integer from 0 to 600
    	// inclusive and is saved before the service starts; indexes 0 and 1 skip this check.
    	if (index == 2)
    	{
	    	// get user input time delay
	        String timeDelayText = delayEditText.getText().toString().trim();
	        int userDelay;
	        try
	        {
	        	// Non-numeric text and out-of-range values both reach the catch below and are
	        	// handled alike.
	        	userDelay = Integer.parseInt(timeDelayText);

	        	// check
	        	if (userDelay<0 || userDelay>600)
	        	{
	        		// throw an exception
	        		throw new Exception();
	        	}
	        	else
	        	{
	        		// save the user delay
	        		SharedPreferences.Editor editor = preferenceStore.preferences.edit();
	        		editor.putInt("spiderinphone.showdelay.user", userDelay);
	        		editor.commit();
	        	}
	        }
	        catch (Exception ex)
	        {
	        	// invalid user input time
        		retryCount++;
        		// Example: three invalid starts in a row raise retryCount to 1, 2 and 3; only the
        		// third resets the box and the stored delay to 15 and clears the counter, while
        		// each one shows dialog 1 and returns.
        		if (retryCount>2)
        		{
        			// set up default
            		delayEditText.setText("15");
            		SharedPreferences.Editor editor = preferenceStore.preferences.edit();
            		editor.putInt("spiderinphone.showdelay.user", 15);
            		editor.commit();

        			// reset the counter
        			retryCount = 0;
        		}
            	showDialog(1);
	        	// Returns without starting the service, so the user has to press start again.
	        	return;
	        }
    	}

        // reset user input
        retryCount = 0;
    
    	// start the service with the user delay value
        Intent spiderServiceIntent = new Intent(MainActivity.this, SpiderInPhoneService.class);
        // The service gets the delay index, the saved custom delay (15 if none), the icon flag and
        // the raw zoom progress; the custom delay is read back from preferences, so for index 2 it
        // is the value just validated.
        spiderServiceIntent.putExtra("spiderinphone.showdelay.index", index);
        spiderServiceIntent.putExtra("spiderinphone.showdelay.userValue", preferenceStore.preferences.getInt("spiderinphone.showdelay.user", 15));
        spiderServiceIntent.putExtra("spiderinphone.transparent.icon", preferenceStore.preferences.getBoolean("spiderinphone.iconTransparent", false));
        spiderServiceIntent.putExtra("spiderinphone.animal.size", preferenceStore.preferences.getInt("spiderinphone.animalSize", 0));

        // save preference, button start pressed
        SharedPreferences.Editor startEditor = preferenceStore.preferences.edit();
        // Read and cleared by checkLaunchedFromStart on the next onCreate or onNewIntent, which
        // makes the following onResume run its prompt logic.
        startEditor.putBoolean("spiderinphone.buttonStartPressed", true);
        startEditor.commit();

        // API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	// Android 8 and above
            this.startForegroundService(spiderServiceIntent);
        }
        else
        {
        	// Pre Android 8
            this.startService(spiderServiceIntent);
        }

        // go back to home screen
        Intent intentMainHomeScreen = new Intent(Intent.ACTION_MAIN);
        // Opens the home screen in a new task so this activity leaves the foreground after the
        // service starts; without a home activity the exception is caught and the activity stays.
        intentMainHomeScreen.addCategory(Intent.CATEGORY_HOME);
        intentMainHomeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
        try
        {
        	this.startActivity(intentMainHomeScreen);
        }
        catch (ActivityNotFoundException ex)
        {
        	// no home screen available
        }
     }


    /**
     * On click start button event.
     */
    public void onClickStart(View view)
    {
        // Settings.canDrawOverlays exists only from API 23, so earlier versions skip the
        // permission flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // API level 23+
            // check if we have permission to draw overlays
            checkOverlayPermission();
        }
        else
        {
            // pre android 6.0 start the service directly.
            startSpiderService();
        }
    }


    //******************************************************************************************************************************************
    // Dialogs
    //******************************************************************************************************************************************

    @Override
    public Dialog onCreateDialog(int id)
    {
        // Builds the dialog for each id passed to showDialog: 1 invalid delay, 2 rate, 3 and 4
        // overlay permission, 5 info, 6 more apps; other ids return null and nothing is shown. The
        // Activity dialog API caches each dialog by id, so this runs once per id for an activity
        // instance and values read here stay fixed after the first show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog;
        
        switch( id )
        {
            case 5: // info dialog
                // onResume shows this dialog on the first run while the flag is still true, so it
                // is built with the welcome title.
                boolean firstAppRun = preferenceStore.preferences.getBoolean("spiderinphone.fisrtAppRun", true);
                builder.setTitle(firstAppRun ? R.string.dialog_info_welcome : R.string.app_name );
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(resources.getString( R.string.dialog_info_msg ));
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;

            case 1: // invalid user time
                builder.setTitle(R.string.settings_incorrect_usertime_time);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(R.string.settings_incorrect_usertime_msg);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;

            case 3: // overlay permission
                final Dialog permissionDialog;

                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogPermissionLayout = inflater.inflate(R.layout.permission_dialog_layout, null);

                // From API 30 the instruction image is replaced with permission_image_11; earlier
                // versions keep the layout's own image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    ImageView permissionImage = (ImageView) dialogPermissionLayout.findViewById(R.id.permission_image);
                    permissionImage.setImageResource(R.drawable.permission_image_11);
                }

                builder.setTitle(R.string.draw_over_apps_permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setView( dialogPermissionLayout );

                // again
                builder.setPositiveButton(R.string.draw_over_apps_permission_again, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The first-time flag is already stored on every path to this dialog, so
                        // checkOverlayPermission opens the overlay settings, or starts the service
                        // if permission was granted meanwhile.
                        checkOverlayPermission();
                    }
                });

                // cancel
                builder.setNegativeButton(R.string.draw_over_apps_permission_cancel, null);

                permissionDialog = builder.create();
                // Returned directly, with the same effect as the break used by the other cases.
                return permissionDialog;

            case 4: // overlay permission, first time

                LayoutInflater factory = LayoutInflater.from(this);
                View dialogPermissionFirstTimeLayout = factory.inflate(R.layout.permission_dialog_layout, null);

                // Same image choice by API level as dialog 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    ImageView permissionImage = (ImageView) dialogPermissionFirstTimeLayout.findViewById(R.id.permission_image);
                    permissionImage.setImageResource(R.drawable.permission_image_11);
                }

                builder.setTitle(R.string.draw_over_apps_permission_title_first_time);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView( dialogPermissionFirstTimeLayout );
                builder.setPositiveButton(R.string.draw_over_apps_permission_again_first_time, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1)
                    {
                        // checkOverlayPermission stored the shown flag before showing this dialog,
                        // so this call goes straight to the overlay settings screen.
                        checkOverlayPermission();
                    }
                });

                dialog = builder.create();
                break;

            case 2: // rate me
                LayoutInflater inflaterRate = LayoutInflater.from(this);
                View rateDialogLayout = inflaterRate.inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);

                // Set the rate layout
                builder.setView(rateDialogLayout);

                // Set the listeners
                builder.setPositiveButton(R.string.dialog_rate_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Marked rated before opening the store, so onResume never offers
                                // this dialog again, even if no store opens.
                                SharedPreferences.Editor editor = preferenceStore.preferences.edit();
                                editor.putBoolean("spiderinphone.isRated", true);
                                editor.commit();

                                String packageName = MainActivity.this.getPackageName();

                                // prefer the Google Play app
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                // Of the activities that can open the market URI, the one from
                                // package com.android.vending is launched explicitly and the
                                // method returns; only when none matches does the web URL below
                                // open.
                                for (ResolveInfo info : getPackageManager().queryIntentActivities(goToMarket, 0))
                                {
                                    if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                                    {
                                        ActivityInfo activityInfo = info.activityInfo;
                                        ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        goToMarket.setComponent(componentName);
                                        startActivity(goToMarket);
                                        return;
                                    }
                                }

                                // fall back to the web store
                                Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                                goToWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                try
                                {
                                    // With no activity for the web URL the exception is caught and
                                    // nothing opens.
                                    startActivity(goToWeb);
                                }
                                catch (ActivityNotFoundException ex)
                                {
                                	// no store available
                                }
                            }
                        }
                );

                // rate later
                builder.setNegativeButton( R.string.more_later, new DialogInterface.OnClickListener()
                {
                    // Choosing later shows an interstitial at once, using a loaded IronSource one
                    // first and otherwise the manager's if it holds an ad; with neither, nothing
                    // is shown.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // interstitial inmediately
                        // IS
                        if (IronSource.isInterstitialReady())
                        {
                            IronSource.showInterstitial();
                        }
                        else if (interstitialManager != null && interstitialManager.hasAd())
                        {
                            // show interstitial
                            interstitialManager.show();
                        }
                    }
                });

                dialog = builder.create();
                break;

            case 6: // more apps
                builder.setTitle(R.string.more_title);
                builder.setIcon(R.mipmap.ic_launcher_round);

                builder.setMessage( R.string.more_msg );

                builder.setPositiveButton(R.string.more_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Context context = MainActivity.this;

                        // prefer the Google Play app
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Games"));
                        // Same store-app lookup as the rate dialog, here for the publisher search
                        // URI, with the developer web page as the fallback.
                        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(marketIntent, 0))
                        {
                            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                            {
                                ActivityInfo activityInfo = info.activityInfo;
                                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                marketIntent.setComponent(componentName);
                                context.startActivity(marketIntent);
                                return;
                            }
                        }

                        // fall back to the web store
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example Games"));
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						try
						{
							context.startActivity(webIntent);
						}
						catch (ActivityNotFoundException ex)
						{
			            	// no store available
						}
                        
                    }
                });
                builder.setNegativeButton(R.string.more_later, null);

                dialog = builder.create();
                break;
                
            default:
                dialog = null;
        }
        return dialog;
    }

    //******************************************************************************************************************************************
    // IS
    //******************************************************************************************************************************************


	@Override
	public void onInterstitialAdReady() {
	}



	@Override
	public void onInterstitialAdLoadFailed(IronSourceError ironSourceError)
	{
        // Posted to the UI thread; a failed IronSource load falls back to loading the manager's
        // own interstitial if it holds none.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadInterstitialIfNeeded(MainActivity.this);
			}
		} );
	}


	@Override
	public void onInterstitialAdOpened() {
		SharedPreferences.Editor editor = preferenceStore.preferences.edit();
		// This time gates onResume, which schedules a new delayed ad only when more than 60000 ms
		// have passed since it.
		editor.putLong("spiderinphone.lastTimeAd", System.currentTimeMillis());
		editor.commit();
	}

	@Override
	public void onInterstitialAdClosed()
	{
        // Requests the next IronSource interstitial once the current one is dismissed.
        loadInterstitialIfNeeded();
	}

	@Override
	public void onInterstitialAdShowSucceeded() {
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError ironSourceError)
	{
		// A failed show is handled like a failed load, by reloading the manager's ad on the UI
		// thread.
		runOnUiThread(new Runnable()
        {
			@Override
			public void run() {
				reloadInterstitialIfNeeded(MainActivity.this);
			}
		});
	}

	@Override
	public void onInterstitialAdClicked() {
	}


    //******************************************************************************************************************************************
    // main interstitial
    //******************************************************************************************************************************************

    /**
     * A interstitial has been closed or failed. Reload, if necessary.
     *
     */
    public static void reloadInterstitialIfNeeded(MainActivity activity)
    {
        InterstitialAds interstitialManager = activity.interstitialManager;
        // Reloads only when state is positive and no ad is already held.
        if ( interstitialManager != null && interstitialManager.state > 0 && !interstitialManager.hasAd() )
        {
            // Both IronSource failure callbacks end here, so a failed IronSource interstitial
            // turns into a request on the manager.
            activity.interstitialManager.loadAd();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which checkLaunchedFromStart inspects
        // for bundle.removeSpider.
        setIntent(intent);

        // A relaunch into the running activity recomputes the prompt flag, and the
        // initInterstitial call below replaces interstitialManager.
        checkOnResume = checkLaunchedFromStart();


        //Initialize the ad manager
        initInterstitial();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // IS
        IronSource.onPause(this);

        // While paused the manager's showActivity is false; onResume sets it back and performs any
        // show left pending.
        if (interstitialManager != null)
            interstitialManager.showActivity = false;

        // Cleared so that a resume not preceded by the settings-screen result stops the service.
        overlayRequested = false;

    }


    @Override
    public void onResume()
    {
        super.onResume();

        // IS
        IronSource.onResume(this);

        // interstitials
        if (interstitialManager != null)
        {
            interstitialManager.showActivity = true;
            if (interstitialManager.showPending)
            {
                // showPending is cleared before show, so a deferred show happens once.
                interstitialManager.showPending = false;
                interstitialManager.show();
            }
        }

        // loading view off
        loadingView.setVisibility(View.GONE);

        // stop service
		if (!overlayRequested)
		{
        	// Every resume stops the overlay service except the one right after the permission
        	// screen, when onActivityResult has set overlayRequested; that resume only clears the
        	// flag.
        	Intent spiderServiceIntent = new Intent(this, SpiderInPhoneService.class);
            stopService(spiderServiceIntent);
        }
		else
		{
			// reset flag
        	overlayRequested = false;
		}

        // check if needs show interstitial
        if (checkOnResume)
        {
            // The branches run in the order rate, ad, more apps, and only the first whose
            // condition holds runs, so each launch from start gives at most one prompt.
            checkOnResume = false;
            /*
             * ASK FOR A COMMENT
             * INTERSTITIAL
             * MORE APPS
             */
        	if (!preferenceStore.preferences.getBoolean("spiderinphone.isRated", false)
        			&& System.currentTimeMillis() - preferenceStore.preferences.getLong("spiderinphone.ratedTime", 0L) > 600000L)
        	{
                // store the last time we have asked rate the application
                SharedPreferences.Editor editor = preferenceStore.preferences.edit();
                // Example: after a rate prompt now, the next is offered only once more than 600000
                // ms (10 minutes) have passed; a never-stored time reads 0, so the first check
                // passes.
                editor.putLong("spiderinphone.ratedTime", System.currentTimeMillis());
                editor.commit();

        		// show rate dialog
            	showDialog(2);
        	}
            else if ( System.currentTimeMillis() - preferenceStore.preferences.getLong("spiderinphone.lastTimeAd", 0L) > 60000L )
            {
                // schedule an ad check
                loadingView.setVisibility(View.VISIBLE);

                // A timer left from an earlier resume is cancelled first so that only one
                // ShowAdTask is pending; the wait is 5000 ms when an IronSource ad is ready and
                // 2000 ms otherwise, and onStop hides the loading view again.
                synchronized (timerLock) {
                    if (adTimer != null)
                    {
                        adTimer.cancel();
                        adTimer = null;
                    }
                    adTimer = new Timer();
                    adTimer.schedule( new ShowAdTask(), IronSource.isInterstitialReady() ? 5000L : 2000L );
                }

                // check if needs load interstitial
                loadInterstitialIfNeeded();
            }
            else if (System.currentTimeMillis() - preferenceStore.preferences.getLong("spiderinphone.moreappsLastTime", 0L) > 1200000L)
            {
            	// more apps
                // store system time
                SharedPreferences.Editor editor = preferenceStore.preferences.edit();
                // Reached only when rating is done or asked recently and an ad opened within the
                // last 60000 ms; the more-apps dialog then waits more than 1200000 ms (20 minutes)
                // between showings.
                editor.putLong("spiderinphone.moreappsLastTime", System.currentTimeMillis());
                editor.commit();

            	// show more apps dialog
            	showDialog(6);
            }
        }



        // check if fist application run
        if (preferenceStore.preferences.getBoolean("spiderinphone.fisrtAppRun", true))
        {
        	// Shown before the flag is cleared, so dialog 5 is built with the welcome title; later
        	// resumes skip it.
        	showDialog(5);
        	
        	// update preference
        	SharedPreferences.Editor editor = preferenceStore.preferences.edit();
        	editor.putBoolean("spiderinphone.fisrtAppRun", false);
        	editor.commit();
        }

    }


    /**
     * Runs on the Timer's own thread and does no UI work itself: unless the activity is finishing,
     * it posts a DelayedAdRunnable, built from this task and the value 2, to the UI thread.
     */
    public class ShowAdTask extends TimerTask
    {
        public static final int noDelay = 0;
        /**
         * Holds the enclosing activity as a field of the task.
         */
        public final MainActivity activity = MainActivity.this;

        @Override
        public void run() {

            if (!MainActivity.this.isFinishing())
            {
                runOnUiThread( new DelayedAdRunnable(ShowAdTask.this, 2) );
            }
        }
    }

    
    
    @Override
    public void onStop() {
    	super.onStop();

        // remove the timer
        synchronized (timerLock) {
            // Cancelling under timerLock discards a ShowAdTask that has not fired yet, so it does
            // not run after the activity stops.
            if (adTimer != null)
                adTimer.cancel();
            adTimer = null;
        }

        // notify loading view disappear
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        // returning from the overlay permission screen
        if (requestCode == 546)
        {
            // On Android 8 and later the recheck runs 500 ms later through a Handler on the main
            // thread's looper; earlier versions recheck at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        requestOverlayPermissionDialog();
                    }
                }, 500);
            }
            else
            {
                requestOverlayPermissionDialog();
            }

            // do not stop the service on the next resume
            overlayRequested = true;
        }

        // result of the main interstitial activity
        if (interstitialManager != null)
        {
            // Result of the interstitialManager activity. A backResult of 1 or 2 counts a show,
            // reloads, reports and records lastTimeAd. Any other RESULT_OK outcome, including
            // missing data, sets STATE_AD_READY.
            if (requestCode == 48484 && resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    int backResult = data.getIntExtra("extra_backResult", -1);
                    if (backResult == 1 || backResult == 2)
                    {
                        interstitialManager.setShownCount(interstitialManager.shownCount + 1);
                        interstitialManager.loadAd();

                        // A missing ad package name is replaced with com.ad.client.na, so the
                        // report always carries a value.
                        String adPackageName = data.getStringExtra("extra_adPackageName");
                        if (adPackageName == null)
                        {
                            adPackageName = "com.ad.client.na";
                        }

                        // report the impression (1) or impression and click (2)
                        new RequestTask(interstitialManager.activity, interstitialManager).execute(
                                interstitialManager.buildRequestJson(backResult == 1 ? "ADIMPRESSION" : "ADIMPREANDCLICK",
                                        interstitialManager.activity.getPackageName(), adPackageName,
                                        interstitialManager.adName, 2));

                        // initInterstitial set this listener to the activity, so the cast holds;
                        // the stored lastTimeAd then holds off the next scheduled ad for 60000 ms,
                        // as an IronSource open does.
                        AdListener listener = interstitialManager.listener;
                        if (listener != null)
                        {
                            MainActivity activity = (MainActivity) listener;
                            activity.loadInterstitialIfNeeded();
                            SharedPreferences.Editor editor = activity.preferenceStore.preferences.edit();
                            editor.putLong("spiderinphone.lastTimeAd", System.currentTimeMillis());
                            editor.commit();
                        }
                        return;
                    }
                }
                interstitialManager.state = InterstitialAds.STATE_AD_READY;
            }
        }

    }

}
