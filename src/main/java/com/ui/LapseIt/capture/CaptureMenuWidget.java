/*
 * Builds the five-button capture control bar that slides on and off the camera screen, and sends
 * each tap to the capture thread, the interval dialog, the resolution dialog, the overflow menu or
 * stop. The constructor inflates the layout, wires one shared click listener to all five items,
 * fills the labels from stored settings, adds itself to the content view, sizes the items through
 * resizeItems and slides in. The isShowing flag, set by showMenuAnimation and cleared by
 * hideMenuAnimation, gates every tap, so a hidden bar ignores input. The dialogs write through
 * SettingsHelper and then refresh the matching label, and a confirmed resolution restarts the
 * legacy camera preview. Layout and animation both branch on screen orientation and on whether the
 * interface reports usingCapture2.
 */
package com.ui.LapseIt.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.devsmart.android.ui.HorizontialListView;
import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.ProVersionView;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.util.Timer;
import java.util.TimerTask;

import ui.utils.AnimationReflection;
import ui.utils.GeneralUtils;
import ui.utils.ReflectionAPI_11;
import ui.utils.ReflectionAPI_19;

/**
 * The menu layout is inflated as a child of this RelativeLayout, so translating this one view
 * moves all five items together.
 */
public class CaptureMenuWidget extends RelativeLayout {
	
	/**
	 * Skins for changeButtonSkin: RECORD and PAUSE restyle the first item, CANCEL and STOP restyle
	 * the fifth.
	 */
	enum SKINS { RECORD, PAUSE, CANCEL, STOP };
	
	/**
	 * Slide durations in milliseconds, used by both the property-animation path and the
	 * TranslateAnimation path; the constructor raises them to 750 and 550 when usingCapture2 is
	 * true.
	 */
	int ANIMATION_SHOW_DURATION = 500, ANIMATION_HIDE_DURATION = 500;
	
	View captureMenu;
	
	/**
	 * The five bar items in layout order; forthItem and fifthItem also serve as anchors for the
	 * overflow popup.
	 */
	RelativeLayout firstItem, secondItem, thirdItem, forthItem, fifthItem;
	
	/**
	 * Kept as a field rather than a local because the autofocus callback and the delayed retry
	 * read it after onClick has returned.
	 */
	long projectId;
	
	/**
	 * Working selection inside the resolution dialog: seeded from the stored setting each time the
	 * dialog opens, changed by tile taps, and written back only by the Set button.
	 */
	String dialogResolution;
	
	AccelerateDecelerateInterpolator interpolator;
	Timer mTimer;
	
	/**
	 * Set true by the dialog's Manual button and false by its Set button; while true, starting or
	 * resuming a capture leaves the bar on screen instead of sliding it away.
	 */
	public boolean isManual;
	
	/**
	 * One listener for all five items, dispatching on the clicked view's id; nothing happens while
	 * isShowing is false, so taps on a hidden bar are dropped.
	 */
	OnClickListener menuClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View clickedView) {
			if (isShowing) {
				switch (clickedView.getId()) {
				case R.id.capturemenu_firstitem:
					
					
					// Three-way choice on the capture thread's state: capturing and paused
					// resumes; present but not capturing starts a new run; otherwise, which
					// includes a running unpaused capture, the capture is paused.
					if (mCaptureInterface.getCaptureThread()!=null && mCaptureInterface.getCaptureThread().isCapturing && mCaptureInterface.getCaptureThread().isPaused) {
						//Handling continue
						mCaptureInterface.getCaptureThread().unPauseCaptureProcess();						
						
						if (!isManual) {
							hideMenuAnimation();
						}
					}
					else if (mCaptureInterface.getCaptureThread()!=null && !mCaptureInterface.getCaptureThread().isCapturing) {
						
						if (!isManual) {
							hideMenuAnimation();
						}
						
						
						//Handling start
						projectId = 0;
						// A missing or non-numeric captureResumeId makes Long.parseLong throw; the
						// exception is caught and projectId stays 0.
						try {
							Bundle extras = mCaptureInterface.getActivity().getIntent().getExtras();
							if (extras!=null && extras.containsKey("captureResumeId")) {
								projectId = Long.parseLong(extras.getString("captureResumeId"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// hideControls is a Runnable owned by the capture thread; it is posted to
						// the UI thread because it touches views.
						mCaptureInterface.getActivity().runOnUiThread(mCaptureInterface.getCaptureThread().hideControls);
						
						// ////////// FOCUSING //////////
						
						String focModes = null;
						
						// The focus mode is only read for the legacy Camera API outside
						// compatibility mode; in every other case focModes stays null and capture
						// begins at once in the final else.
						if ((!mCaptureInterface.usingCapture2()) && (!mCaptureInterface.isCompatibleMode()))
						{
							try {
								Camera.Parameters camParams = mCaptureInterface.getCamera().getParameters();
								focModes = CaptureParams.getFocusMode(camParams);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// Only the "auto" mode triggers an autofocus pass; the callback starts
						// capture whatever its success flag, so a failed focus still starts
						// recording.
						if (focModes != null && focModes.contentEquals("auto")) {
							try {
								mCaptureInterface.getInfoView().setText("Adjusting focus");
								mCaptureInterface.getCamera().autoFocus(new Camera.AutoFocusCallback() {
									
									@Override
									public void onAutoFocus(boolean success, Camera camera) {

										mCaptureInterface.getCaptureThread().beginCaptureProcess(projectId);
									}
								});	
							} catch (Exception e) {
								LapseItApplication.crashlyticsLogException(e);
								e.printStackTrace();

								// If autoFocus throws, capture still starts, 2000 ms later; new
								// Handler() binds to the calling thread's looper, which is the UI
								// thread inside onClick.
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
								  @Override
								  public void run() {							
									  mCaptureInterface.getCaptureThread().beginCaptureProcess(projectId);
								  }			
								}, 2000);
							}
																		
						} else {
							mCaptureInterface.getCaptureThread().beginCaptureProcess(projectId);
						}
						
					}
					else {
						//Handling pause
						
						mCaptureInterface.getCaptureThread().pauseCaptureProcess();	
					}
					
					break;
				case R.id.capturemenu_seconditem:
					
					// The interval cannot be changed while capturing; the user only gets a toast.
					if (mCaptureInterface.getCaptureThread().isCapturing) {
						Toast.makeText(mCaptureInterface.getActivity(), "Can't do that while capturing", Toast.LENGTH_LONG).show();
						Toast.makeText(mCaptureInterface.getActivity(), "Can't do that while capturing", Toast.LENGTH_LONG).show();
					} else {
						// The title is wrapped in a bold HTML tag before GeneralUtils builds the
						// custom title view from it.
						String title = "<b>" + mCaptureInterface.getActivity().getResources().getString(R.string.pref_capturevery) + "</b>";
						
						TextView customTitle = GeneralUtils.getTitleViewForDialog(mCaptureInterface.getActivity(), title, true);
						AlertDialog.Builder alert = new AlertDialog.Builder(mCaptureInterface.getActivity());
						   alert.setCustomTitle(customTitle);
						   final RelativeLayout intervalWidget;
						   final RadioButton milliRatio;
						   final RadioButton secsRatio;
						   final RadioButton minsRatio;
						   
						   intervalWidget = (RelativeLayout)mCaptureInterface.getActivity().getLayoutInflater().inflate(R.layout.widgetcaptureinterval, null);
						   
						   // Set an EditText view to get user input 
						   final EditText input = ((EditText)intervalWidget.findViewById(R.id.timevalue));
						   
						   input.setTextColor(0xFF333333);
						   	
						   // LengthFilter(4) limits the field to four characters, so the largest
						   // number the user can type is 9999.
						   InputFilter[] FilterArray = new InputFilter[1];
						   FilterArray[0] = new InputFilter.LengthFilter(4);
						   input.setFilters(FilterArray);
						   
						   milliRatio = ((RadioButton)intervalWidget.findViewById(R.id.radiomilli));
						   secsRatio = ((RadioButton)intervalWidget.findViewById(R.id.radioseconds));
						   minsRatio = ((RadioButton)intervalWidget.findViewById(R.id.radiominutes));
						   
						   if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
							   milliRatio.setTextColor(0xCCFFFFFF);
							   secsRatio.setTextColor(0xCCFFFFFF);
							   minsRatio.setTextColor(0xCCFFFFFF);
						   }
						   
						   // The radio group is preset from the stored timescale; any value other
						   // than milliseconds or seconds checks minutes. The stored interval goes
						   // through parseInt and back, so a stored "05" is shown as 5.
						   timeScale = SettingsHelper.getSetting(getContext(), "timescale");
						   input.setText(String.valueOf(Integer.parseInt(SettingsHelper.getSetting(getContext(), "interval"))));
						   if (timeScale.contentEquals("milliseconds")) {
							   milliRatio.setChecked(true);
							   secsRatio.setChecked(false);
							   minsRatio.setChecked(false);
						   } else if (timeScale.contentEquals("seconds")) {
							   milliRatio.setChecked(false);
							   secsRatio.setChecked(true);
							   minsRatio.setChecked(false);
						   } else {
							   milliRatio.setChecked(false);
							   secsRatio.setChecked(false);
							   minsRatio.setChecked(true);
						   }
						   
						   alert.setView(intervalWidget);
						   
						   // Manual only relabels the second item and sets isManual; the stored
						   // interval and timescale are left unchanged.
						   alert.setNeutralButton(mCaptureInterface.getActivity().getResources().getString(R.string.capture_manual), 
								   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int whichButton) {
								    ((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(mCaptureInterface.getActivity().getResources().getString(R.string.capture_manual));
								    isManual = true;
							  }
						   });
						   
						   // Set clears manual mode, saves the timescale picked in the radio
						   // group, then rereads it so the checks below see the saved value; if no
						   // radio button is checked, the id is -1, no branch matches and the old
						   // timescale stays.
						   alert.setPositiveButton(mCaptureInterface.getActivity().getResources().getString(R.string.capture_set), 
								   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int whichButton) {
							   isManual = false;
							   String frameString;
							   
							   RadioGroup radioScale = (RadioGroup)intervalWidget.findViewById(R.id.radiotimescale);
							   
							   int selected = radioScale.getCheckedRadioButtonId();
							   
							    if(selected == milliRatio.getId())
							    {
							    	SettingsHelper.updateSetting(mCaptureInterface.getActivity(), "timescale", "milliseconds");
							    } else if (selected == minsRatio.getId()) {
							    	SettingsHelper.updateSetting(mCaptureInterface.getActivity(), "timescale", "minutes");
							    } else if (selected == secsRatio.getId()) {
							    	SettingsHelper.updateSetting(mCaptureInterface.getActivity(), "timescale", "seconds");
							    } 
							    
							     timeScale = SettingsHelper.getSetting(getContext(), "timescale");
							     
							     
							     
							     // value defaults to 1. An empty field is refilled with "1" and 1
							     // is used; unparsable text is caught and also leaves 1. Only
							     // milliseconds has a floor: typing 50 with milliseconds selected
							     // gives 100; seconds and minutes apply no minimum.
							     int value = 1;
							      if (input.length() == 0)
							          input.setText("1");
							      else {                
							          try {   
							              value = Integer.parseInt(input.getText().toString());
							              
							              if (timeScale.contentEquals("milliseconds") && value < 100) {
							            	  value = 100;
							              }
							          } catch (Exception e) {
							              e.printStackTrace();
							          }
							      }  
							    
							   
							    // The label comes from a string resource whose XXX marker is
							    // replaced by the value, e.g. 250 in milliseconds fills the
							    // every-milliseconds text with 250; the constructor builds the
							    // same label the same way.
							    if (timeScale.contentEquals("milliseconds")) {
							    	frameString = getResources().getString(R.string.menu_everymilli);
							    	frameString = frameString.replace("XXX", String.valueOf(value));
							    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
							    } else if (timeScale.contentEquals("seconds")) {
							    	frameString = getResources().getString(R.string.menu_everysecs);
							    	frameString = frameString.replace("XXX", String.valueOf(value));
							    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
							    } else {
							    	frameString = getResources().getString(R.string.menu_everymins);
							    	frameString = frameString.replace("XXX", String.valueOf(value));
							    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
							    }
							    							    
							    // The value is saved after clamping, so typing 50 in milliseconds
							    // stores "100", matching the label just set.
							    SettingsHelper.updateSetting(getContext(), "interval", String.valueOf(value));
							  } 
							
						   });
						   
						   // Showing and styling sit in a try so a failure there is printed
						   // instead of escaping the click handler; getButton is only non-null
						   // once the dialog has been shown.
						   try {
								AlertDialog dialog = alert.show();
									
								Button setButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);			
								
								if (setButton!= null)
									setButton.setTypeface(null, Typeface.BOLD);	
								
								// The listener is attached before requestFocus so that first focus
								// change fires it; the keyboard request is posted to run after the
								// focus change completes. hasFocus is not checked, so losing focus
								// also posts the request.
								input.setOnFocusChangeListener(new OnFocusChangeListener() {
									
									@Override
									public void onFocusChange(View focusedView, boolean hasFocus) {
										input.post(new Runnable() {
									        public void run() {
									            InputMethodManager imm = (InputMethodManager) mCaptureInterface.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
									        }
									    });										
									}
								});
								
								input.requestFocus();
								
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						
					}
					
					break;
					
				// Resolution is refused in compatibility mode and while capturing, each with a
				// toast.
				case R.id.capturemenu_thirditem:
					
					if (mCaptureInterface.isCompatibleMode()) {
						Toast.makeText(mCaptureInterface.getActivity(), "You can't set a resolution while in compatibility mode, you can disable it tapping the More button !", Toast.LENGTH_LONG).show();
						Toast.makeText(mCaptureInterface.getActivity(), "You can't set a resolution while in compatibility mode, you can disable it tapping the More button !", Toast.LENGTH_LONG).show();
					} else if (mCaptureInterface.getCaptureThread().isCapturing) {
						Toast.makeText(mCaptureInterface.getActivity(), "Can't do that while capturing", Toast.LENGTH_LONG).show();
					} else {
						LinearLayout widgetCaptureResolution;
						final ImageView resFirst;
						final ImageView resSec;
						final ImageView resThird;
						final ImageView resFourth;
						
						String title = "<b>" + mCaptureInterface.getActivity().getResources().getString(R.string.capture_captureresolution) + "</b>";
						
						TextView customTitleResolution = GeneralUtils.getTitleViewForDialog(mCaptureInterface.getActivity(), title, true);
						AlertDialog.Builder alertRes = new AlertDialog.Builder(mCaptureInterface.getActivity());
						alertRes.setCustomTitle(customTitleResolution);
							   
						widgetCaptureResolution = (LinearLayout)mCaptureInterface.getActivity().getLayoutInflater().inflate(R.layout.widgetcaptureresolution, null);
		
						resFirst = (ImageView) widgetCaptureResolution.findViewById(R.id.captureres_first);
						resSec = (ImageView) widgetCaptureResolution.findViewById(R.id.captureres_sec);
						resThird = (ImageView) widgetCaptureResolution.findViewById(R.id.captureres_third);
						resFourth = (ImageView) widgetCaptureResolution.findViewById(R.id.captureres_fourth);
						
						dialogResolution = SettingsHelper.getSetting(getContext(), "resolution");
		
						
						// The full version draws all four tiles selectable; otherwise the 720 and
						// 1080 tiles are drawn disabled.
						if (Main.isFullVersion(mCaptureInterface.getActivity())) {
							
							resFirst.setImageResource(R.drawable.resitem360normal);
							resSec.setImageResource(R.drawable.resitem480normal);
							resThird.setImageResource(R.drawable.resitem720normal);
							resFourth.setImageResource(R.drawable.resitem1080normal);
						} else {
							resFirst.setImageResource(R.drawable.resitem360normal);
							resSec.setImageResource(R.drawable.resitem480normal);
							resThird.setImageResource(R.drawable.resitem720disabled);
							resFourth.setImageResource(R.drawable.resitem1080disabled);
						}
						
						// Only 360p, 480p, 720p and 1080p highlight a tile; fullsensor, 240p and
						// any other stored value open the dialog with no tile selected.
						if (!dialogResolution.contentEquals("fullsensor")) {
							if (dialogResolution.contentEquals("1080p")) {					
								
								resFourth.setImageResource(R.drawable.resitem1080selected);
							} else if (dialogResolution.contentEquals("720p")) {
								resThird.setImageResource(R.drawable.resitem720selected);
							} else if (dialogResolution.contentEquals("480p")) {
								resSec.setImageResource(R.drawable.resitem480selected);
							} else if (dialogResolution.contentEquals("360p")) {
								resFirst.setImageResource(R.drawable.resitem360selected);
							} else if (dialogResolution.contentEquals("240p")) {
							} 
						}
						
						alertRes.setView(widgetCaptureResolution);
						
						// A tap first resets the tiles to their unselected look, then highlights
						// the tapped one and records its value in dialogResolution. In the free
						// version a tap on 720 or 1080 skips the reset, keeps the current
						// highlight and selection, and opens the pro dialog instead; below API 11
						// the resolution dialog is dismissed first.
						OnClickListener imageTapListener = new OnClickListener()
						{
							public void onClick (View v){
								if (Main.isFullVersion(mCaptureInterface.getActivity())) {
									resFirst.setImageResource(R.drawable.resitem360normal);
									resSec.setImageResource(R.drawable.resitem480normal);
									resThird.setImageResource(R.drawable.resitem720normal);
									resFourth.setImageResource(R.drawable.resitem1080normal);
								}
								else if (v.getId() != R.id.captureres_third && v.getId() != R.id.captureres_fourth)
								{
									resFirst.setImageResource(R.drawable.resitem360normal);
									resSec.setImageResource(R.drawable.resitem480normal);
									resThird.setImageResource(R.drawable.resitem720disabled);
									resFourth.setImageResource(R.drawable.resitem1080disabled);
								}
								
								// highlight based on value
								switch (v.getId()) {
								case R.id.captureres_first:
									resFirst.setImageResource(R.drawable.resitem360selected);
									dialogResolution = "360p";
									break;
								case R.id.captureres_sec:
									resSec.setImageResource(R.drawable.resitem480selected);
									dialogResolution = "480p";
									break;
								case R.id.captureres_third:
									if (Main.isFullVersion(mCaptureInterface.getActivity())) {
										resThird.setImageResource(R.drawable.resitem720selected);
										dialogResolution = "720p";
									} else {
										if (resDialog != null && android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
											resDialog.dismiss();
										showProDialog();
									}
									break;
								case R.id.captureres_fourth:
									if (Main.isFullVersion(mCaptureInterface.getActivity())) {
										resFourth.setImageResource(R.drawable.resitem1080selected);
										dialogResolution = "1080p";
									} else {
										if (resDialog != null && android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
											resDialog.dismiss();
										showProDialog();
									}
									break;
								default:
									break;
								}
							}
						};
						
						resFirst.setOnClickListener(imageTapListener);
						resSec.setOnClickListener(imageTapListener);
						resThird.setOnClickListener(imageTapListener);
						resFourth.setOnClickListener(imageTapListener);
						
						
						// The cancel button does nothing beyond the dialog's default dismissal;
						// dialogResolution is discarded and reseeded from settings when the dialog
						// next opens.
						alertRes.setNeutralButton(mCaptureInterface.getActivity().getResources().getString(R.string.dialog_cancel), 
								   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int whichButton) {
							    // Canceled.
							  }
						   });
						
						// Set saves the selection first, then reconfigures the camera; on the
						// capture2 path no preview restart happens here.
						alertRes.setPositiveButton(mCaptureInterface.getActivity().getResources().getString(R.string.capture_set), 
								   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   SettingsHelper.updateSetting(mCaptureInterface.getActivity(), "resolution", dialogResolution);
								   
								   if (!mCaptureInterface.usingCapture2()) {
									   // On the device model named in the check the camera is
									   // released and the activity finishes with result code 99
									   // instead of restarting the preview in place; the return
									   // also skips the raw-sensor reset and label update below.
									   if (Build.MODEL.contentEquals("Nexus 7") ) {
										   Log.e("trace", "Nexus 7 returning");
										   
										   mCaptureInterface.releaseCamera();
										   
										   mCaptureInterface.getActivity().setResult(99);
										   mCaptureInterface.getActivity().finish();
										   return;
									   } else {
										   try {
												
											   // The preview is stopped if running, camera setup
											   // and its error callback are reapplied unless in
											   // compatibility mode, and the preview is restarted;
											   // isPreviewing is updated next to each call. If
											   // startPreview throws, the flag stays false.
											   if (mCaptureInterface.isPreviewing()) {
												mCaptureInterface.setIsPreviewing( false);
												mCaptureInterface.getCamera().stopPreview();
											   }
											   
											   if (!mCaptureInterface.isCompatibleMode()) {
												   mCaptureInterface.getCamera().setErrorCallback(mCaptureInterface.getErrorCallback());
												   mCaptureInterface.setupCamera();
											   }												
												
											   mCaptureInterface.getCamera().startPreview();
											   mCaptureInterface.setIsPreviewing( true);
											   
										   } catch (Exception e) {
												LapseItApplication.crashlyticsLogException(e);
												e.printStackTrace();
										   }
									   }										   
								   }
								   
								   // Choosing a resolution turns off raw sensor mode, so
								   // updateResolutionButton shows the resolution instead of "RAW".
								   CaptureHelpers.USE_RAW_SENSOR = false;
								   
								   updateResolutionButton();
							   }
						});	
						
						try {
							
							// Kept in resDialog so the tile listener can dismiss it before opening
							// the pro dialog.
							resDialog = alertRes.show();
							
							Button setButtonRes = resDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							
							if (setButtonRes != null)
								setButtonRes.setTypeface(null, Typeface.BOLD);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// end of resolution
					}
					break;
					
				case R.id.capturemenu_forthitem:

					// Opens the overflow menu; unlike the other items this does not depend on
					// capture state.
					openMoreMenu();
					break;
					
				case R.id.capturemenu_fifthitem:
					
					
					// Stops the capture thread whatever its state; the fifth item's look switches
					// between cancel and stop through changeButtonSkin.
					mCaptureInterface.getCaptureThread().stopCaptureProcess();
					
					break;

				default:
					break;
				}
			}
		}
	};

	CaptureInterface mCaptureInterface;
	
	String timeScale;
	
	Object morePopup;
	
	/**
	 * Needs an interface that already has an activity and a content view. Labels are filled before
	 * resizeItems, and resizeItems itself starts a slide-in before the final showMenuAnimation
	 * call.
	 */
	public CaptureMenuWidget(CaptureInterface captureInterface) {
		super(captureInterface.getActivity());	
		mCaptureInterface = captureInterface;
		
		if (mCaptureInterface.usingCapture2()) {
			ANIMATION_SHOW_DURATION = 750;
			ANIMATION_HIDE_DURATION = 550;
		}
				
		// Inflating with this as the root attaches the layout as a child, so findViewById on this
		// widget finds the five items.
		captureMenu = mCaptureInterface.getActivity().getLayoutInflater().inflate(R.layout.capturemenu, this);	
		
		firstItem = (RelativeLayout) findViewById(R.id.capturemenu_firstitem);
		secondItem = (RelativeLayout) findViewById(R.id.capturemenu_seconditem);
		thirdItem = (RelativeLayout) findViewById(R.id.capturemenu_thirditem);
		forthItem = (RelativeLayout) findViewById(R.id.capturemenu_forthitem);
		fifthItem = (RelativeLayout) findViewById(R.id.capturemenu_fifthitem);
		
		firstItem.setOnClickListener(menuClickListener);
		secondItem.setOnClickListener(menuClickListener);
		thirdItem.setOnClickListener(menuClickListener);
		forthItem.setOnClickListener(menuClickListener);
		fifthItem.setOnClickListener(menuClickListener);
		
		((ImageView) firstItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_record);
		((ImageView) secondItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_timer);
		((ImageView) thirdItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_frames);
		((ImageView) forthItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_more);
		((ImageView) fifthItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_cancel);
		
		((TextView) firstItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_capture));
		((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTextColor(0xFFAC2828);
		
		String frameString;
		int frameValue;
		
		timeScale = SettingsHelper.getSetting(getContext(), "timescale");
		
		
		
		// The stored interval is parsed with Integer.parseInt and the label is built the same way
		// as in the interval dialog's Set handler.
		frameValue = Integer.parseInt(SettingsHelper.getSetting(getContext(), "interval"));
		if (timeScale.contentEquals("milliseconds")) {
	    	frameString = getResources().getString(R.string.menu_everymilli);
	    	frameString = frameString.replace("XXX", String.valueOf(frameValue));
	    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
	    } else if (timeScale.contentEquals("seconds")) {
	    	frameString = getResources().getString(R.string.menu_everysecs);
	    	frameString = frameString.replace("XXX", String.valueOf(frameValue));
	    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
	    } else {
	    	frameString = getResources().getString(R.string.menu_everymins);
	    	frameString = frameString.replace("XXX", String.valueOf(frameValue));
	    	((TextView) secondItem.findViewById(R.id.capturemenulabel)).setText(frameString);
	    }			
		
		updateResolutionButton();
		
		((TextView) forthItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_more));
		((TextView) fifthItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_cancel));		
		
		// The bar is pinned to the bottom-left of the content view; resizeItems then lays it out
		// as a horizontal strip in portrait and a vertical strip in landscape.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.setLayoutParams(params);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		mCaptureInterface.getContentView().addView(this, params);
		
		resizeItems(mCaptureInterface.getActivity().getResources().getConfiguration().orientation);
		
		mTimer = new Timer();
		interpolator= new AccelerateDecelerateInterpolator();	
		
		// Only on the legacy path does tapping the camera overlay toggle the bar.
		if (!mCaptureInterface.usingCapture2())
		{
			mCaptureInterface.getCameraOverlay().setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					toggleMenuAnimation();
					
				}
			});
		}
		
		// A visible flip button is moved with zero duration, i.e. at once, down by the status bar
		// height.
		if (mCaptureInterface.getCamFlip() != null && mCaptureInterface.getCamFlip().getVisibility() == View.VISIBLE)
			AnimationReflection.animateObject(mCaptureInterface.getCamFlip(), "translationY", 0, 0, GeneralUtils.getStatusBarHeight(mCaptureInterface.getActivity()));	
				
		showMenuAnimation();
	}
	
	/**
	 * Hides the bar if it is showing when run; as a TimerTask it runs on its Timer's thread, not
	 * the UI thread.
	 */
	TimerTask menuTimeout = new TimerTask() {

		@Override
		public void run() {
			if (isShowing) {
				hideMenuAnimation();
			}
			
		}
	};
	/**
	 * Holds the latest pre-API-11 TranslateAnimation; setFillAfter keeps the view drawn at the end
	 * position.
	 */
	TranslateAnimation animation;
	

	
	/**
	 * Chooses the third item's label in order of precedence: RAW when raw sensor mode is on, then
	 * "Compat." in compatibility mode, then the full-sensor string, then the stored value
	 * upper-cased (e.g. "720p" gives "720P"), with 2k and 4k shown through their own string
	 * resources.
	 */
	public void updateResolutionButton() {
	    if (CaptureHelpers.USE_RAW_SENSOR )
	    {
	    	((TextView) thirdItem.findViewById(R.id.capturemenulabel)).setText("RAW"); 

	    } else {
	     String resLabel;
	     resLabel = SettingsHelper.getSetting(getContext(), "resolution");
	     
	    
	 
	     if (mCaptureInterface.isCompatibleMode()) {	 
	    	 ((TextView) thirdItem.findViewById(R.id.capturemenulabel)).setText("Compat.");	    	 
	     } else if (resLabel.contentEquals("fullsensor")) {
	    	 ((TextView) thirdItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_fullsensor));	    	 
	     } else {	    	 
	    	 String resValue = resLabel.toUpperCase();
	    	 if (resLabel.contentEquals("2k"))
	    		 resValue = mCaptureInterface.getActivity().getResources().getString(R.string.settingsitem_detail_2k);
	    	 else if (resLabel.contentEquals("4k"))
	    		 resValue = mCaptureInterface.getActivity().getResources().getString(R.string.settingsitem_detail_4k);
	    		    	 
	    	 ((TextView) thirdItem.findViewById(R.id.capturemenulabel)).setText(resValue);	    		    	 
	     }
	    }
	 }
	 
	 
	 
	 /**
	  * Called with the new orientation. On API 11 and above the translation is reset first so the
	  * new sizes are not offset by an earlier slide position; the method ends by sliding the bar
	  * back in.
	  */
	 public void resizeItems(int orientation) {
		 if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 AnimationReflection.resetPosition(this);
		 }		
		
		 int statusBarHeight = 0;
		 
		 LinearLayout menuLayout = (LinearLayout)captureMenu.findViewById(R.id.capturemenu_layout);
		 
		 if (mCaptureInterface.usingCapture2()) {

			 // On the capture2 path the menu gets a top margin equal to the status bar height, and
			 // that height is later subtracted from the landscape item size.
			 statusBarHeight = GeneralUtils.getStatusBarHeight(mCaptureInterface.getActivity());
			 LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			 
			 params.setMargins(0, statusBarHeight, 0, 0);
	
			 menuLayout.setLayoutParams(params);

			 // The flip button's right margin is 0 in portrait and 40 dp in landscape.
			 RelativeLayout.LayoutParams flipParams = (RelativeLayout.LayoutParams) mCaptureInterface.getCamFlip().getLayoutParams();			
			 if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
				 flipParams.rightMargin = 0;
			 } else {
				 float rightDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mCaptureInterface.getActivity().getResources().getDisplayMetrics());
				 
				 flipParams.rightMargin = (int) rightDP;
			 }
			 mCaptureInterface.getCamFlip().setLayoutParams(flipParams);
			 
			 
			 // applyDimension converts dp to pixels by screen density, e.g. 250 dp at density 2.0
			 // gives a 500 px zoom bar; it is pinned top-right with margins of 18 and 145 dp in
			 // portrait or 57 and 90 dp in landscape. Capture2View.getInstance() must be set
			 // whenever usingCapture2 is true.
			 float heightDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, mCaptureInterface.getActivity().getResources().getDisplayMetrics());		
			 RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) heightDP);
			 if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
				 float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mCaptureInterface.getActivity().getResources().getDisplayMetrics());
				 zoomParams.rightMargin = (int) rightMargin;
				 float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, mCaptureInterface.getActivity().getResources().getDisplayMetrics());
				 zoomParams.topMargin = (int) topMargin;
			 } else {
				 float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, mCaptureInterface.getActivity().getResources().getDisplayMetrics());
				 zoomParams.rightMargin = (int) rightMargin;
				 float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mCaptureInterface.getActivity().getResources().getDisplayMetrics());
				 zoomParams.topMargin = (int) topMargin;
			 }			
			 
			 zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			 zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	
			 Capture2View.getInstance().mZoomBar.setLayoutParams(zoomParams);
		 }
		 
		 
		 
		 // Every child of the menu layout is cast to RelativeLayout; the capture2 path uses one
		 // button drawable for all items and the flip button, the legacy path picks a portrait or
		 // landscape drawable.
		 for (int i=0; i<(menuLayout).getChildCount(); i++)
		 {
			 RelativeLayout menuItem = (RelativeLayout) menuLayout.getChildAt(i);
			 if (mCaptureInterface.usingCapture2()) {
				 if (mCaptureInterface.getCamFlip() != null)				
					 mCaptureInterface.getCamFlip().setBackgroundResource(R.drawable.capture2menu_button);	
				 
				 menuItem.setBackgroundResource(R.drawable.capture2menu_button);				
			 } else {
				 if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					 menuItem.setBackgroundResource(R.drawable.capturemenu_button_port);
				 } else {
					 menuItem.setBackgroundResource(R.drawable.capturemenu_button);
				 }
			 }
		 }
		 
		 if (mCaptureInterface.usingCapture2()) {
			 this.setBackgroundColor(Color.TRANSPARENT);
		 } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			 this.setBackgroundResource(R.drawable.capturemenu_button_port);
		 } else {
			 this.setBackgroundResource(R.drawable.capturemenu_button);
		 }
		 
		 if (orientation == Configuration.ORIENTATION_PORTRAIT)  {			 		
			 // any value other than VERTICAL lays the items out horizontally
			 menuLayout.setOrientation(2);
			 
			 // Portrait: each item is a fifth of the controller width, with height = width / 1.03.
			 // A width of 1080 px gives items of 216 by ceil(209.7) = 210 px.
			 int totalWidth = mCaptureInterface.getControllerSize().width();		 
			 
			 int itemWidth = (int) Math.ceil(totalWidth / 5.0f);
			 int itemHeight = (int) Math.ceil(itemWidth / 1.03f);
			 
			 LinearLayout.LayoutParams paramsPortrait = new LinearLayout.LayoutParams(
					 itemWidth,
					 itemHeight
					 );
			 firstItem.setLayoutParams(paramsPortrait);
			 secondItem.setLayoutParams(paramsPortrait);
			 thirdItem.setLayoutParams(paramsPortrait);
			 forthItem.setLayoutParams(paramsPortrait);
			 fifthItem.setLayoutParams(paramsPortrait);
		 } else {
			 menuLayout.setOrientation(LinearLayout.VERTICAL);
			 
			 // Landscape: each item is a fifth of the controller height, less the status bar on
			 // the capture2 path, with width = height * 1.5625. A height of 1080 px with no status
			 // bar gives 216 by ceil(337.5) = 338 px.
			 int totalHeight = mCaptureInterface.getControllerSize().height();
			 
			 if (statusBarHeight != 0)
				 totalHeight -= statusBarHeight;
			 
			 int itemHeight = (int) Math.ceil(totalHeight / 5.0f);
			 int itemWidth = (int) Math.ceil(itemHeight * 1.5625f);
			 
			 LinearLayout.LayoutParams paramsLandscape = new LinearLayout.LayoutParams(
					 itemWidth,
					 itemHeight
					 );
			 
			 firstItem.setLayoutParams(paramsLandscape);
			 secondItem.setLayoutParams(paramsLandscape);
			 thirdItem.setLayoutParams(paramsLandscape);
			 forthItem.setLayoutParams(paramsLandscape);
			 fifthItem.setLayoutParams(paramsLandscape);
		 }
		 
		 // Sets isShowing and slides the bar in again after resizing.
		 showMenuAnimation();
	 }
	 
	

	
	/**
	 * Shows the upgrade dialog; all three buttons share one listener that dismisses first.
	 * Positive opens the pro package's store page, with the store chosen by Main.forAmazon(),
	 * trying the store app's link and falling back to a web page when starting that intent throws;
	 * neutral opens ProVersionView; negative only dismisses.
	 */
	void showProDialog() {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					if (Main.forAmazon()) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.ui.LapseItPro"));
							mCaptureInterface.getActivity().startActivity(intent);
						} catch (Exception e) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ui.LapseItPro"));
							mCaptureInterface.getActivity().startActivity(intent);
						}
					} else {
						try
						{
							Intent intentbuy = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.ui.LapseItPro"));
							mCaptureInterface.getActivity().startActivity(intentbuy);
							
						}
						catch (Exception e)
						{
							Intent intentbuy = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseItPro"));
							mCaptureInterface.getActivity().startActivity(intentbuy);
						}
					}
					
					
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					Intent intent = new Intent(mCaptureInterface.getActivity(), ProVersionView.class);
					mCaptureInterface.getActivity().startActivity(intent);
					break;
				default:
					break;
				}
				
			}
		};
		
		String title = getResources().getString(R.string.capture_ads_title);	
		
		TextView customTitle = GeneralUtils.getTitleViewForDialog(mCaptureInterface.getActivity(), title, true);
		
		AlertDialog proDialog = new AlertDialog.Builder(mCaptureInterface.getActivity())
		.setCustomTitle(customTitle)		
		.setMessage(Html.fromHtml(getResources().getString(R.string.capture_ads_message)))				
		.setPositiveButton(getResources().getString(R.string.capture_ads_instant_pro), onClick)
		.setNeutralButton(getResources().getString(R.string.capture_ads_moreinfo), onClick)
		.setNegativeButton(getResources().getString(R.string.capture_ads_remind_later), onClick)
		.create();
		
		
		
		// Shown before the lookups because the message view and the buttons only exist once the
		// dialog has been shown; each lookup is null-checked.
		proDialog.show();
		
		TextView messageText = (TextView)proDialog.findViewById(android.R.id.message);
		if (messageText != null)
			messageText.setGravity(Gravity.CENTER);
		
		Button instantProButton = proDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (instantProButton != null)
			instantProButton.setTypeface(null, Typeface.BOLD);

		Button remindLaterButton = proDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (remindLaterButton != null)
			remindLaterButton.setTextColor(0x88000000);
	}
	
	
	/**
	 * Set at the start of showMenuAnimation and cleared at the start of hideMenuAnimation, not
	 * when the slide ends.
	 */
	boolean isShowing;
	
	AlertDialog resDialog;
	
	HorizontialListView horzList;
	
	/**
	 * Restyles the first item between record and pause, or the fifth between cancel and stop; it
	 * touches views, so it must run on the UI thread.
	 */
	void changeButtonSkin(SKINS skin)
	{
		switch (skin) {
		case RECORD:
			((ImageView) firstItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_record);
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_capture));
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTextColor(0xFFEB281C);
			break;
		case PAUSE:
			((ImageView) firstItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_pause);
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_pause));
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			((TextView) firstItem.findViewById(R.id.capturemenulabel)).setTextColor(0xFFFFFFFF);
			break;
		case CANCEL:
			((ImageView) fifthItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_cancel);
			((TextView) fifthItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_cancel));
			break;
		case STOP:
			((ImageView) fifthItem.findViewById(R.id.capturemenuitemicon)).setImageResource(R.drawable.capture_stop);
			((TextView) fifthItem.findViewById(R.id.capturemenulabel)).setText(getResources().getString(R.string.menu_stop));
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Replaces the label text of any one of the bar items.
	 */
	void changeButtonValue(RelativeLayout button, String value)
	{
		((TextView) button.findViewById(R.id.capturemenulabel)).setText(value);
	}
	 
	/**
	 * Flips between hidden and shown based on isShowing; the legacy camera overlay calls this on
	 * every tap.
	 */
	public void toggleMenuAnimation() {
		if (isShowing) {
			hideMenuAnimation();
		} else {
			showMenuAnimation();
		}
	}
	
	// The actual slide in code
	public void showMenuAnimation() {
		// The slide distance is the bar's own height in portrait or width in landscape, falling
		// back to the measured size, then to 300 px when the view has not been laid out yet, as on
		// the first call from the constructor.
		isShowing = true;
		
		if (mCaptureInterface.usingCapture2()) {
			// On the capture2 path the system UI is shown again 550 ms later on the main looper;
			// any Throwable is sent to Crashlytics instead of crashing.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						ReflectionAPI_19.showSystemUI(mCaptureInterface.getActivity().getWindow().getDecorView());
					} catch (Throwable e) {
						Crashlytics.logException(e);						
					}
				}
			}, 550);		
		}

		int navbarHeight = 0;
		
		// The navigation bar height is only queried on the capture2 path; elsewhere it stays 0 and
		// the bar ends at its resting position.
		if (mCaptureInterface.usingCapture2()) {
			navbarHeight = ReflectionAPI_19.getNavigationBarHeight(getContext(), getResources().getConfiguration().orientation);
		}
		
		int size = 300;
		if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (getHeight() > 0)
				size = getHeight();
			else if (getMeasuredHeight() > 0)
				size = getMeasuredHeight();
		} else {
			if (getWidth() > 0)
				size = getWidth();
			else if (getMeasuredWidth() > 0)
				size = getMeasuredWidth();
		}		
		
		
		// In portrait the info view is hidden while the bar is up (set INVISIBLE below API 11), in
		// landscape it stays visible; API 11 and above use AnimationReflection with a different
		// flag for each orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {				
				AnimationReflection.animateAlphaToZero(mCaptureInterface.getInfoView(), false, false);
			} else {
				mCaptureInterface.getInfoView().setVisibility(View.INVISIBLE);
			}	
		} else {
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				AnimationReflection.animateAlphaToZero(mCaptureInterface.getInfoView(), true, false);
			} else {
				mCaptureInterface.getInfoView().setVisibility(View.VISIBLE);
			}	
		}
			
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
			if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait slides up from size to -navbarHeight, e.g. a 200 px bar with a 96 px
				// navigation bar moves from 200 to -96; landscape slides in from -size on the left
				// to 0.
				AnimationReflection.animateObject(this, "translationY", ANIMATION_SHOW_DURATION, size, 0 - navbarHeight);	
				
			} else {
				AnimationReflection.animateObject(this, "translationX", ANIMATION_SHOW_DURATION, -size, 0);	
			}
			
			// The flip button slides down with the bar: on capture2 from minus its height to the
			// status bar height, otherwise from minus its width to 0; it is skipped while its size
			// is still 0.
			if (mCaptureInterface.usingCapture2()) {
				if (mCaptureInterface.getCamFlip() != null && mCaptureInterface.getCamFlip().getVisibility() == View.VISIBLE && mCaptureInterface.getCamFlip().getHeight() > 0)
					AnimationReflection.animateObject(mCaptureInterface.getCamFlip(), "translationY", ANIMATION_SHOW_DURATION, -mCaptureInterface.getCamFlip().getHeight(), GeneralUtils.getStatusBarHeight(mCaptureInterface.getActivity()));	
			} else {
				if (mCaptureInterface.getCamFlip() != null && mCaptureInterface.getCamFlip().getVisibility() == View.VISIBLE && mCaptureInterface.getCamFlip().getWidth() > 0)
					AnimationReflection.animateObject(mCaptureInterface.getCamFlip(), "translationY", ANIMATION_SHOW_DURATION, -mCaptureInterface.getCamFlip().getWidth(), 0);	
			}
			
			
		} else {
			// Below API 11 a TranslateAnimation with the same start and end offsets is used
			// instead, kept in place by fillAfter.
			if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				animation = new TranslateAnimation(0,0,size,0); 
			} else {
				animation = new TranslateAnimation(-size,0,0,0); 
			}	
			animation.setInterpolator(interpolator);   
			animation.setFillAfter(true);
			animation.setDuration(ANIMATION_SHOW_DURATION);
			this.startAnimation(animation);
		}	
	} 
	
	/**
	 * Mirrors showMenuAnimation: it clears isShowing, hides the system UI at once with no delay on
	 * capture2, restores the info view in both orientations and slides the bar off by its own
	 * size.
	 */
	private void hideMenuAnimation() {
		isShowing = false;
		if (mCaptureInterface.usingCapture2()) {
			ReflectionAPI_19.hideSystemUI(mCaptureInterface.getActivity().getWindow().getDecorView());
		}
		
		int navbarHeight = 0;
		if (mCaptureInterface.usingCapture2()) {
			navbarHeight = ReflectionAPI_19.getNavigationBarHeight(getContext(), getResources().getConfiguration().orientation);
		}
		
		int size = 300;
		
		
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {		
				AnimationReflection.animateAlphaToZero(mCaptureInterface.getInfoView(), true, false);
			} else {
				mCaptureInterface.getInfoView().setVisibility(View.VISIBLE);
			}	
		} else {
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				AnimationReflection.animateAlphaToZero(mCaptureInterface.getInfoView(), true, false);
			} else {
				mCaptureInterface.getInfoView().setVisibility(View.VISIBLE);
			}	
		}
		
		if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (getHeight() > 0)
				size = getHeight();
			else if (getMeasuredHeight() > 0)
				size = getMeasuredHeight();
		} else {
			if (getWidth() > 0)
				size = getWidth();
			else if (getMeasuredWidth() > 0)
				size = getMeasuredWidth();
		}
		
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait moves from -navbarHeight down to size, off the bottom; landscape moves
				// from 0 to -size, off the left edge.
				AnimationReflection.animateObject(this, "translationY", ANIMATION_HIDE_DURATION, 0 - navbarHeight, size);	
			} else {
				AnimationReflection.animateObject(this, "translationX", ANIMATION_HIDE_DURATION, 0, -size);	
			}
			
			// The flip button slides up by its own width; on capture2 it starts from the status
			// bar height, where showMenuAnimation left it.
			if (mCaptureInterface.usingCapture2()) {
				if (mCaptureInterface.getCamFlip() != null && mCaptureInterface.getCamFlip().getVisibility() == View.VISIBLE && mCaptureInterface.getCamFlip().getWidth() > 0)
					AnimationReflection.animateObject(mCaptureInterface.getCamFlip(), "translationY", ANIMATION_HIDE_DURATION, GeneralUtils.getStatusBarHeight(mCaptureInterface.getActivity()), -mCaptureInterface.getCamFlip().getWidth());	
				
			} else {
				if (mCaptureInterface.getCamFlip() != null && mCaptureInterface.getCamFlip().getVisibility() == View.VISIBLE && mCaptureInterface.getCamFlip().getWidth() > 0)
					AnimationReflection.animateObject(mCaptureInterface.getCamFlip(), "translationY", ANIMATION_HIDE_DURATION, 0, -mCaptureInterface.getCamFlip().getWidth());	
			}
			
		} else {
			if (mCaptureInterface.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				animation = new TranslateAnimation(0,0,0,size); 
			} else {
				animation = new TranslateAnimation(0,-size,0,0); 
			}
			animation.setInterpolator(interpolator);   
			animation.setFillAfter(true);
			animation.setDuration(ANIMATION_HIDE_DURATION);
			this.startAnimation(animation);
		}		
	}

	/**
	 * On API 11 and above a popup menu is built through ReflectionAPI_11 and kept in morePopup;
	 * below that, the activity's options menu is opened instead.
	 */
	private void openMoreMenu() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View itemToAnchor;
			
			// The anchor is read through getCaptureMenu(), so the interface must return this
			// widget: the fifth item with top gravity in landscape, the fourth with bottom gravity
			// in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				itemToAnchor = mCaptureInterface.getCaptureMenu().fifthItem;
			} else {
				itemToAnchor = mCaptureInterface.getCaptureMenu().forthItem;
			}
			
			
			int gravity;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gravity = Gravity.TOP;
			} else {
				gravity = Gravity.BOTTOM;
			}
			
			// The capture2 path uses its own menu resource.
			int menuResource = R.menu.capturemenu;
			if (mCaptureInterface.usingCapture2()) {
				menuResource = R.menu.capture2menu;
			}
			
			morePopup = ReflectionAPI_11.createPopupMenu(getContext(), itemToAnchor, gravity, menuResource, mCaptureInterface);
		} else {		
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {			
				ReflectionAPI_11.invalidateOptionsMenu(mCaptureInterface.getActivity());
			}
			
			mCaptureInterface.getActivity().openOptionsMenu();		
		}
	}
	 
}
