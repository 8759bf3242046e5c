/*
 * Home screen activity that links to capture, the project list, settings, the upgrade screen and a
 * tutorial video. onCreate prepares the window and a BillingProcessor, and the processor's
 * callbacks below turn on the full version and recreate the activity. Each onResume first resets
 * static capture and project state held by other classes. It then either forwards a scheduled
 * launch straight to capture, or lays out the screen for the Pro or Lite build and may offer an
 * upgrade dialog. onActivityResult lets the billing processor claim a result before handling
 * returns from child screens.
 */
package com.ui.LapseIt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.ui.LapseIt.capture.Capture2View;
import com.ui.LapseIt.capture.CaptureThread;
import com.ui.LapseIt.capture.CaptureView;
import com.ui.LapseIt.capture.ScheduleView;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.gallery.requests.GalleryGDriveDirectRequest;
import com.ui.LapseIt.list.ListHostView;
import com.ui.LapseIt.project.ProjectPreview;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.project.TrimWidget;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.settings.SettingsView;
import com.ui.LapseItPro.R;
import com.ui.qcLapseItPro.ea.a;

import java.io.File;
import java.util.Random;

import ui.utils.GeneralUtils;
import ui.utils.ImageUtils;
import ui.utils.ReflectionAPI_11;
import ui.utils.ReflectionAPI_21;
import ui.utils.ReflectionAPI_5;

/**
 * Implements the billing handler so the BillingProcessor built in onCreate calls back into the
 * four billing methods at the end of the class.
 */
public class StartView extends Activity implements BillingProcessor.IBillingHandler {

	/**
	 * Views looked up and given the shared click listener on every onResume that takes the
	 * home-screen path rather than the schedule path.
	 */
	private ImageView newCaptureButton;   
	private ImageView listCapturedButton;
	private ImageView settingsButton;
	private ImageView fullVersionButton;
	private ImageView fullVersionIcon; 
	private TextView fullVersionText;
	private ImageView tutorialButton;

	/**
	 * Shared Intent field that the click listener, the menu handler and the schedule path each
	 * overwrite before starting an activity; an anonymous listener can assign it because it is a
	 * field.
	 */
	private Intent i;   
	private TextView versionText;
	/**
	 * Created in onCreate with a key chosen by the build type and released in onDestroy.
	 */
	private BillingProcessor bp; 

	/**
	 * Preference key read as an int: a stored 1 shows the golden label for full-version users, and
	 * a missing key or 0 counts as not golden.
	 */
	public static String goldenKey = "golden";
	/**
	 * Holds the dialog shown by createKeepSupportDialog; onPause dismisses it and the dialog's own
	 * buttons clear it.
	 */
	private AlertDialog goldenDialog;
	/**
	 * Static, so once buildPromoDialog sets it the value holds for every later instance in the
	 * same process.
	 */
	private static boolean showedPromo = false;

	private boolean backFromTutorial;
	/**
	 * Static and true until the first home-screen onResume finishes, so no upgrade dialog appears
	 * the first time the screen is shown in a process.
	 */
	private static boolean justEntered = true; 

	/**
	 * Set by the tutorial wait dialog's cancel listener, cleared on each tutorial tap, and read by
	 * both request callbacks to drop a result the user no longer wants.
	 */
	boolean parseWasCanceled;

	@Override
	protected void onStart() {
		super.onStart();
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Asks for a 32-bit window surface with dithering before the layout is inflated.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);     
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.startview);    
		// The returned directory is not kept; the click listener reads the setting again on each
		// tap.
		SettingsHelper.getSetting(this, "directory");
   		
		// Pro builds use the Pro in-app key and all others the Lite key; the processor reports
		// readiness later through onBillingInitialized.
		if (Main.isPro())
			bp = new BillingProcessor(this, SettingsHelper.IN_APP_PRO_API, this);
		else
			bp = new BillingProcessor(this, SettingsHelper.IN_APP_LITE_API, this);
		
		  
		// The transparent status bar is set through a reflection wrapper, and only on API 21 or
		// later.
		if (Build.VERSION.SDK_INT >= 21) 
			ReflectionAPI_21.setStatusBarColor(this.getWindow(), Color.TRANSPARENT);
	}  
	   
	@Override
	protected void onPause() { 
		// Dismisses the support dialog before the window goes away, and drops the reference so a
		// later pause does not dismiss it twice.
		if (goldenDialog != null)
		{
			goldenDialog.dismiss();
			goldenDialog = null;
		}
	    super.onPause();      	     	
	}
	/**
	 * Start time in milliseconds that onActivityResult subtracts from the current time; a gap
	 * under 2000 ms skips the result handling after the resultCode 99 check.
	 */
	private long tutorialTime;
	/**
	 * Request code that onActivityResult matches to offer the upgrade dialog to users without the
	 * full version.
	 */
	private static int TUTORIAL_RESULT = 199; 
	
	/**
	 * One listener serves all five home buttons and picks the action from the clicked view's id.
	 */
	View.OnClickListener btn_onClickHandler = new View.OnClickListener() {  
		public void onClick(View v) {  
				switch(v.getId()) { 
				case R.id.btn_newcapture:
					// Capture needs the content directory, so it is created if missing; if mkdirs
					// fails, a toast is shown and break leaves the switch without starting
					// capture.
					String CONTENT_PATH = SettingsHelper.getSetting(StartView.this, "directory"); 
					File file = new File(CONTENT_PATH);
		            if (!file.exists()) {
		            	if (!file.mkdirs())
		            	{
		            		Toast.makeText(StartView.this, v.getResources().getString(R.string.error_sdcard_notfound), Toast.LENGTH_LONG).show();
		            		break;
		            	}
		            }   
		            
		            String useCamera2 = SettingsHelper.getSetting(StartView.this, "use_camera2");
		            // Camera2 capture is used only on API 21 or later with the setting exactly
		            // "enabled"; a null or any other value falls back to CaptureView. Request code
		            // 1 routes the result to onActivityResult.
		            if (Build.VERSION.SDK_INT >= 21 && useCamera2 != null && useCamera2.contentEquals("enabled"))
		            	i = new Intent(StartView.this, Capture2View.class);
		            else
		            	i = new Intent(StartView.this, CaptureView.class);

					startActivityForResult(i, 1);
					break;
				case R.id.btn_listcapture:
					// Same directory check as for capture, so the list screen never opens without
					// its folder.
					CONTENT_PATH = SettingsHelper.getSetting(StartView.this, "directory"); 
					file = new File(CONTENT_PATH); 
		            if (!file.exists()) {
		            	if (!file.mkdirs())
		            	{
		            		Toast.makeText(StartView.this, v.getResources().getString(R.string.error_sdcard_notfound), Toast.LENGTH_LONG).show();
		            		break;
		            	}
		            }   
					i = new Intent(StartView.this, ListHostView.class);
					startActivity(i);
					break;
				case R.id.btn_settings:
					i = new Intent(StartView.this, SettingsView.class);
					startActivity(i);
					break;
				case R.id.btn_fullversion:
					i = new Intent(StartView.this, ProVersionView.class);
					startActivity(i);
					break;
				case R.id.btn_tutorial:
					// Tutorial path: a cancellable wait dialog is shown, then an async request
					// resolves a video URL and hands it to a video player.
					final ProgressDialog parseProgress = new ProgressDialog(StartView.this);
			 		parseProgress.setMessage("Preparing to play !\nPlease wait ...");
			 		parseProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
							parseWasCanceled = true;
						}
					});  
			 		// If show() throws, for example because the window is no longer valid, the
			 		// error is logged and break abandons the tutorial before any request starts.
			 		try {
			 			parseProgress.setCancelable(true); 
			 			parseProgress.setCanceledOnTouchOutside(false);
			 			parseProgress.show();
			 		}
			 		catch (Throwable e) {
			 			e.printStackTrace();
			 			Crashlytics.logException(e);
			 			break;
			 		}
					// Cleared only after the wait dialog is showing, so a cancel from an earlier
					// tap cannot suppress this request.
					parseWasCanceled = false;
				
					// The request resolves the given id to a direct video URL and reports through
					// exactly one of the two listener methods below.
					new GalleryGDriveDirectRequest("0BzQ4aZAA5apRWnpSSnp3YXd2bEE", new GalleryGDriveDirectRequest.GalleryGDriveDirectListener() {						
						@Override
						public void onGalleryDriveParsed(String videoURL) {
							// Only this request's own wait tells whether it was cancelled: a wait
							// that is no longer showing was cancelled, even if a later tap cleared
							// the shared flag.
							boolean waiting = parseProgress!=null && parseProgress.isShowing();
							if (waiting) parseProgress.dismiss();
							Log.d("trace", "Playing URL from new storage: " + videoURL);
							if (parseWasCanceled || !waiting) {
								parseWasCanceled = false;
								return;
							}												
							// Any installed app that views mp4 video may play the URL; if none
							// can, startActivity throws and a centered toast is shown instead.
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
							i.setDataAndType(Uri.parse(videoURL), "video/mp4");
							try { 
								startActivity(i);
							} 
							catch (Exception e) {
								e.printStackTrace();     
								GeneralUtils.createCenteredToast(StartView.this, "It was not possible to play the video, check your internet connection and try again.", Toast.LENGTH_LONG);																		
							}
						}
						
						@Override
						public void onGalleryDriveFailed(String errorMesssage) {
							// The failure path mirrors the success path: it dismisses the wait
							// dialog and shows the toast only if this request's wait was still
							// open and not cancelled. Any exception, such as from a closed window,
							// is reported and ignored.
							try {
								boolean waiting = parseProgress!= null && parseProgress.isShowing();
								if (waiting) parseProgress.dismiss();
								if (parseWasCanceled || !waiting) {
									parseWasCanceled = false;
									return;
								}
								GeneralUtils.createCenteredToast(StartView.this, "It was not possible to play the video, check your internet connection and try again.", Toast.LENGTH_LONG);
							} catch (Exception e) {
								LapseItApplication.crashlyticsLogException(e);
								return;
							}
						}
					}).execute(); 
					
					break;
				}
		} 
	}; 
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the billing processor before the activity is torn down.
		if (bp != null)
			bp.release();
		
		super.onDestroy();
	}
	
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	} 

	/**
	 * Builds a promotion dialog whose text and positive action depend on Main.isFullVersion():
	 * full-version users get a share chooser, others the store page. showedPromo is set before
	 * anything can fail.
	 */
	private void buildPromoDialog() {
		showedPromo = true;
		String promoMessage;
		String positiveString;
		if (Main.isFullVersion()) {
			promoMessage = "To celebrate it's first aniversary, we released a major update to Lapse It and we dropped it's price for a week so everyone can enjoy creating amazing time lapse videos.\n\nThank you for being a Pro and you can celebrate with us sharing it with your friends";
			positiveString = "Share with friends";
		}
		else {
			promoMessage = "To celebrate it's first aniversary, we released a major update to Lapse It and we dropped it's price for a week so everyone can enjoy creating amazing time lapse videos.\n\nDon't lose this unique opportunity and download it now !";
			positiveString = getResources().getString(R.string.capture_ads_instant_pro);
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
	    .setTitle("Lapse It Birthweek")
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(promoMessage)
	    .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        	if (Main.isFullVersion()) {
	        		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        		sharingIntent.setType("text/plain");
	        		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Lapse It on your mobile device for free");
	        		sharingIntent.putExtra(Intent.EXTRA_TEXT, "Capture astonishing #timelapse videos with your mobile device. More info at http://www.app-maker.example");
	        		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	        	}
	        	else {
	        		try
	        		{
	        			// The store app URI is tried first; if no activity handles it,
	        			// startActivity throws and the store's web page opens instead.
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ui.LapseItPro"));
	        			startActivity(i);
	        		}
	        		catch (Exception e)
	        		{
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseItPro"));
	        			startActivity(i);
	        		}
	        	}
	        }
	    })
	    .setNeutralButton(R.string.capture_ads_remind_later, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }
	    })
	    .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Records the refusal in the "birthweek" setting before closing.
	        	SettingsHelper.updateSetting(StartView.this, "birthweek", "-4");
	        	dialog.dismiss();
	        }
	    });

		// show() can throw BadTokenException when the activity's window is no longer valid; that
		// and any other exception is printed and the dialog is simply not shown.
		try {
			alertBuilder.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	 @Override
	  protected void onResume() {
	    super.onResume();
	    
	    // Reaching the home screen means no capture is running, so the static flag shared with the
	    // capture code is cleared.
	    CaptureThread.IS_CAPTURING_NOW = false;
	    // Window flags are added through a reflection wrapper; any Throwable is reported so the
	    // home screen still comes up.
	    try {
		    if (Build.VERSION.SDK_INT >= 5) {
		    	ReflectionAPI_5.addCaptureInBackgroundFlags(this.getWindow());
		    }
	    }
	    catch (Throwable e)
	    {
	    	LapseItApplication.crashlyticsLogException(e);
	    }
	      
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        }
	    }, 1000);    
	    	      
	    // Static options left behind by capture and project screens go back to defaults, so the
	    // next session starts with no flip, no timestamp, camera 0, no raw sensor, no audio, no
	    // forced portrait and trimming off.
	    CaptureThread.FORCE_DEFAULT_FOLDER = false;	    
	        
   	    ImageUtils.flipX = false;
   	    ImageUtils.flipY = false;
   	    ImageUtils.applyTimestamp = false;
		  
		ProjectView.currentProjectId = 0;
		ProjectView.forcePortrait = false;
		ProjectView.audioUri = null;
		ProjectView.audioFile = null;
		ProjectView.audioPosition = 0f;
		CaptureView.CAPTURE_CAMERA_INDEX = 0;
		CaptureHelpers.USE_RAW_SENSOR = false;
		
		// The preview bitmap is recycled before its reference is dropped, which frees its pixel
		// memory now instead of at garbage collection.
		ImageUtils.checkBitmapAndRecycle(ProjectPreview.currentBitmap);
		ProjectPreview.currentBitmap = null;
						
		TrimWidget.setTrimEnabled(false);
		
		CaptureView.screenWarningShown = false;
		
		// A scheduled launch carries the type "LapseItSchedule". The type is blanked first so that
		// a later onResume with the same intent shows the home screen instead of starting capture
		// again.
		if (getIntent().getType() != null && getIntent().getType().contentEquals("LapseItSchedule")) {
			Log.e("trace", "Schedule init");
			getIntent().setType("");
            String useCamera2 = SettingsHelper.getSetting(StartView.this, "use_camera2");
            if (Build.VERSION.SDK_INT >= 21 && useCamera2 != null && useCamera2.contentEquals("enabled"))
            	i = new Intent(StartView.this, Capture2View.class);
            else
            	i = new Intent(StartView.this, CaptureView.class);
			// The capture screen gets the same type and all extras, so it can tell the start came
			// from a schedule.
			i.setType("LapseItSchedule");
			if (getIntent().getExtras() != null)
				i.putExtras(getIntent().getExtras());
			startActivityForResult(i, 1);
		}
		else {
			// Home-screen path: the views are looked up again and the layout is adapted to the
			// build.
			RecentChanges.setupRecentChanges(this);
			newCaptureButton = (ImageView)findViewById(R.id.btn_newcapture); 
			listCapturedButton = (ImageView)findViewById(R.id.btn_listcapture); 
			settingsButton = (ImageView)findViewById(R.id.btn_settings);  
			fullVersionButton = (ImageView)findViewById(R.id.btn_fullversion); 
			tutorialButton = (ImageView)findViewById(R.id.btn_tutorial);
			fullVersionIcon = (ImageView)findViewById(R.id.btn_fullversion_icon);
			fullVersionText = (TextView)findViewById(R.id.btn_fullversion_text);
			
			newCaptureButton.setOnClickListener(btn_onClickHandler);
			listCapturedButton.setOnClickListener(btn_onClickHandler);
			settingsButton.setOnClickListener(btn_onClickHandler);
			fullVersionButton.setOnClickListener(btn_onClickHandler);
			tutorialButton.setOnClickListener(btn_onClickHandler);   
			TextView rateUsText = (TextView) findViewById(R.id.home_reviews);
			
			// The rating text may be absent from the layout, hence the null check before changing
			// its text.
			if (rateUsText != null && Main.forAmazon()) {				
				rateUsText.setText("Liked It? Tap to give stars at Amazon !");
			}

			versionText = (TextView) findViewById(R.id.start_lapseittext);
			TextView mobiletext = (TextView) findViewById(R.id.start_mobiletimelapse);
			TextView gopro = (TextView) findViewById(R.id.start_gopro);

			// The layout params are edited in place and applied again below. The tagline goes
			// under the settings button when the upgrade button is hidden, and under the upgrade
			// button otherwise.
			RelativeLayout.LayoutParams mobiletextlayout = (RelativeLayout.LayoutParams) mobiletext.getLayoutParams();
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (Main.isFullVersion(this))
			{
				fullVersionIcon.setVisibility(View.GONE);
				fullVersionButton.setVisibility(View.GONE);
				fullVersionText.setVisibility(View.GONE);
				versionText.setText("Lapse It " + Main.versionName() + " " + getString(R.string.bullet) + " Pro");
				mobiletextlayout.addRule(RelativeLayout.BELOW, settingsButton.getId());
				mobiletextlayout.addRule(RelativeLayout.ALIGN_LEFT, settingsButton.getId());
				mobiletextlayout.addRule(RelativeLayout.ALIGN_RIGHT, settingsButton.getId());

				// The golden label needs the key to exist and hold exactly 1; otherwise the plain
				// Pro label is used.
				if (sharedPrefs.contains(goldenKey) && sharedPrefs.getInt(goldenKey, 0) == 1)
					gopro.setText(getResources().getString(R.string.start_goldenedition));
				else
					gopro.setText(getResources().getString(R.string.start_proedition));
			}
			else{				
				// The Lite build keeps resolution at 360p or 480p: any other stored value, for
				// example 720p, is rewritten to 480p, and a missing setting already reads as 480p.
				String currentResolution = sharedPrefs.getString("resolution", "480p");
				if (!currentResolution.contentEquals("360p") && !currentResolution.contentEquals("480p"))
					SettingsHelper.updateSetting(this, "resolution", "480p");

				versionText.setText("Lapse It " + Main.versionName() + " " + getString(R.string.bullet) + " Lite");	
				mobiletextlayout.addRule(RelativeLayout.BELOW, fullVersionButton.getId()); 
				mobiletextlayout.addRule(RelativeLayout.ALIGN_LEFT, fullVersionButton.getId());
				mobiletextlayout.addRule(RelativeLayout.ALIGN_RIGHT, fullVersionButton.getId());
				gopro.setText(getResources().getString(R.string.start_goprofessional));
			}

			mobiletext.setLayoutParams(mobiletextlayout);

			if (backFromTutorial)
			{
				backFromTutorial = false;
			} 
			// Upgrade prompts start only from the second home-screen resume and stop once
			// showedKeepsupport is set. For Lite, nextInt(8) returns 0 to 7, so matching 2 opens
			// the purchase dialog on about one resume in eight.
			if (!justEntered && !showedKeepsupport)
			{
				Random r = new Random();
				if (Main.isFullVersion(this))
				{
					if (!sharedPrefs.contains(goldenKey) || sharedPrefs.getInt(goldenKey, 0) == 0) {				
						r.nextInt(50);
					}
				}
				else {					
					if (r.nextInt(8) == 2)
					{
						createPurchaseDialog();
					}
				}
			}	
			// Cleared after the first home-screen layout, which opens the check above to later
			// resumes.
			justEntered = false;
		}
	}   

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {		

		// The billing processor gets the first look and consumes its own purchase results; nothing
		// else runs for those.
		if (bp != null && bp.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		long durationTime = System.currentTimeMillis() - tutorialTime;
				
		// A child finishing with resultCode 99 opens CaptureView again with request code 1,
		// whatever the elapsed time. This path does not check the Camera2 setting.
		if (resultCode == 99) {   
			Intent i = new Intent(this, CaptureView.class);
			startActivityForResult(i, 1);
		} 
		else if (durationTime >= 2000) {
			// Only a return from the tutorial request, and only without the full version, offers
			// the upgrade dialog.
			if (requestCode == TUTORIAL_RESULT && !Main.isFullVersion(StartView.this)) {
				TextView title = GeneralUtils.getTitleViewForDialog(StartView.this, "<b>" + getResources().getString(R.string.tutorial_dialog_title) + "</b>", true);
		
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setCustomTitle(title);
				alertBuilder.setMessage(Html.fromHtml(getResources().getString(R.string.tutorial_dialog_message)));
				
				alertBuilder.setPositiveButton(getResources().getString(R.string.tutorial_dialog_yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.dismiss();
			        	Intent i = new Intent(StartView.this, ProVersionView.class);				
						startActivity(i);
			        }
			    }); 

				alertBuilder.setNegativeButton(getResources().getString(R.string.tutorial_dialog_no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.dismiss();
			        }
			    });
				try {
			       	// The message and button views exist only after show(), so the styling follows
			       	// it: centered message, bold positive button, and a negative button in black
			       	// at alpha 0x88 (about 53% opacity).
			       	AlertDialog dialog = alertBuilder.show();
			       	TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			        if (messageText != null)
			        	messageText.setGravity(Gravity.CENTER);	
			      
			        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			        if (positiveButton != null)
			        	positiveButton.setTypeface(null,Typeface.BOLD);	

			        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			        if (negativeButton != null)
			        	negativeButton.setTextColor(0x88000000);
				}
				catch (WindowManager.BadTokenException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}		        		
			}
			// When a child's result code equals its request code, the returned Intent is started
			// as the next activity; for example, result 1 for request 1 launches whatever the
			// child put in data.
			if (requestCode == resultCode)
			{
				startActivity(data);
			}
		} 
	} 

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu comes from the startmenu resource; onOptionsItemSelected handles its schedule
        // and FAQ items.
        inflater.inflate(R.menu.startmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        // Schedule and FAQ open their screens; other items are ignored. The method returns false
        // whichever item is picked.
        switch (item.getItemId()) {
        case R.id.menu_schedule:
        	i = new Intent(this, ScheduleView.class);
			startActivity(i);
            break;
        case R.id.menu_faq:
			i = new Intent(this, FaqView.class);
			startActivity(i);
        	break;
        default:
			break;
        } 
        return false;
	}
 
	/**
	 * Purchase prompt with three buttons sharing one listener that dispatches on the pressed
	 * button. Positive opens the full version's store page, in the store chosen by
	 * Main.forAmazon(), trying the app URI before the web page. Neutral opens ProVersionView, and
	 * negative only closes.
	 */
	private void createPurchaseDialog() { 
	
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int button) {    
		    	dialog.dismiss();
		    	switch (button) { 	    		
					case DialogInterface.BUTTON_POSITIVE:
					{													
						if (Main.forAmazon()) {
			    			try {
		    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.ui.LapseItPro"));												
		    					startActivity(intent);
		    				} catch (Exception e) {
		    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ui.LapseItPro"));
		    					startActivity(intent);
		    				} 
			    		} 
			    		else {						
			    			try   
			    			{
			    				Intent intentbuy = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ui.LapseItPro"));
								startActivity(intentbuy);
			    			}
				    		catch (Exception e)
				    		{
				    			Intent intentbuy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseItPro"));
								startActivity(intentbuy);
				    		}
			    		} 
			    	} 
			    	break;		
		    	// Neutral falls through into default, which only breaks.
		    	case DialogInterface.BUTTON_NEUTRAL:
		    	{
		    		Intent i = new Intent(StartView.this, ProVersionView.class);				
					startActivity(i);
		    	}
		    	default:
		    		break;
		    	}
		    }
		};
		
		TextView title = GeneralUtils.getTitleViewForDialog(StartView.this, getResources().getString(R.string.home_purchase_title), true); 

		AlertDialog buyProDialog = new AlertDialog.Builder(StartView.this)
	    .setCustomTitle(title)
	    .setMessage(Html.fromHtml(getResources().getString(R.string.home_purchase_message)))   
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(R.string.capture_ads_instant_pro, onClick)
	    .setNeutralButton(R.string.capture_ads_moreinfo, onClick)
	    .setNegativeButton(R.string.capture_ads_remind_later, onClick)
	    .create();
	
		buyProDialog.show();
			   
		// Styled after show(), as in onActivityResult, since the message view and buttons exist
		// only then.
		TextView messageText = (TextView)buyProDialog.findViewById(android.R.id.message);
	    if (messageText != null)
	        	messageText.setGravity(Gravity.CENTER);
	      
	        Button positiveButton = buyProDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        if (positiveButton != null)
	        	positiveButton.setTypeface(null,Typeface.BOLD);	

	        Button negativeButton = buyProDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	        if (negativeButton != null)
	        	negativeButton.setTextColor(0x88000000);
	}

	@Override
	public void onBackPressed() {
		// Back handling is handed entirely to a.a; super.onBackPressed() is not called here.
		a.a(this);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes a View, matching the signature of a layout click handler. Main.forAmazon() picks the
	 * store and Main.isPro() picks the package, giving four cases; each tries the store app URI
	 * first and falls back to the web page if startActivity throws.
	 */
	public void rateAtGooglePlay(View v) {
		
		Log.d("trace", "Rating at Google Play");
		if (Main.forAmazon()) { 
			if (Main.isPro()) {
    			try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.ui.LapseItPro"));
					startActivity(i);
				} catch (Exception e) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ui.LapseItPro"));
					startActivity(i);
				}
    		} else {
    			try {
    				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.ui.LapseIt"));
					startActivity(i);
				} catch (Exception e) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ui.LapseIt"));
					startActivity(i);
				}
    		}
		} else {
			if (Main.isPro()) {
				try
	    		{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ui.LapseItPro"));
					startActivity(i);
	    		}
	    		catch (Exception e)
	    		{
	    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseItPro"));
					startActivity(i);
	    		}
			} else {
				try
	    		{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ui.LapseIt"));
					startActivity(i);
	    		}
	    		catch (Exception e)
	    		{
	    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseIt"));
					startActivity(i);
	    		}
			}
		}
		
	}

	/**
	 * Static and set only by the support dialog's negative button; once true it stops the upgrade
	 * prompts in onResume for the rest of the process.
	 */
	public static boolean showedKeepsupport = false; 
	
	/**
	 * Shows a support dialog with three priced choices and keeps it in goldenDialog so onPause can
	 * dismiss it. Every button closes the dialog and clears that field.
	 */
	private void createKeepSupportDialog()
	{		
 	    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int button) {    
	    		dialog.dismiss();
	    		goldenDialog = null; 
	    
	    		switch (button) { 
		    		// Not at this time sets the flag, then falls through to default, which only
		    		// breaks.
		    		case DialogInterface.BUTTON_NEGATIVE:
		    		{
		    			showedKeepsupport = true;
		    		}
		    		default:
		    		break;
	    		}
	    	}
    	};
    	
    	String message = getResources().getString(R.string.keepsupport3_message);
    	
    	double randomValue = Math.random()*10;	
		    	 
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.keepsupport_title));
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton("Support\nU$ 0,99", alertListener);
        alertBuilder.setNeutralButton("Golden\nU$ 1,99", alertListener);
        
        alertBuilder.setNegativeButton("Not at\nthis time", alertListener);
      
        try {
	       	// show() returns the displayed dialog; if it throws, goldenDialog is left unchanged.
	       	goldenDialog = alertBuilder.show();
        }
        catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void restoreTransactions() { 
	}

	
	@Override
	public void onBillingInitialized() {
		Log.d("trace", "Billing Initialized");
		
		try {
			if (!Main.isPro() && !Main.FULL_VERSION) {
				bp.loadOwnedPurchasesFromGoogle();
				boolean wasPurchased = bp.isPurchased("fullversion");
				if (wasPurchased) {		
					SettingsHelper.updateSetting(this, "proversion", "true");
					Main.FULL_VERSION = true;
					if (Build.VERSION.SDK_INT >= 11)
		    			ReflectionAPI_11.recreateActivity(this);
		    		else
		    		{
		        		Intent intent = getIntent();
		        		finish();
		        		startActivity(intent);
		    		}
				}
			}	
		}    
		catch (Throwable e) {		
			e.printStackTrace(); 
		}  
	}
	
	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		Log.d("trace", "Billing Product Purchased " + productId);
		
		try {
			if (productId.contentEquals("fullversion"))
			{
				SettingsHelper.updateSetting(this, "proversion", "true");
				Main.FULL_VERSION = true;
				if (Build.VERSION.SDK_INT >= 11)
	    			ReflectionAPI_11.recreateActivity(this);
	    		else
	    		{
	        		Intent intent = getIntent();
	        		finish();
	        		startActivity(intent);
	    		}
			}
		}
		catch (Throwable e) {		
			e.printStackTrace(); 
		} 
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		try {
			Log.d("trace", "Billing Product Error " + errorCode);
		}
		catch (Throwable e) {		
			e.printStackTrace(); 
		} 
	}

	@Override
	public void onPurchaseHistoryRestored() {
		Log.d("trace", "Billing Product Restored");
	}
}
