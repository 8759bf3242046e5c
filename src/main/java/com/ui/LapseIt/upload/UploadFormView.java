/*
 * Serves as both a sign-up form and a profile editor for a gallery account. The mode depends on
 * whether the launching intent carries a "profileData" JSON extra. onCreate attaches a single
 * TextWatcher to seven text fields to keep dataIsValid current, and the confirm button runs a
 * chain of checks before calling subscribeUserHandler (a PUT to the users endpoint) or
 * editProfileHandler (an optional avatar POST, then a user-info POST). Avatar choice goes through
 * a camera/gallery dialog, onActivityResult and an optional crop activity, and ends with newAvatar
 * set and a PNG written to external storage. Network work runs on plain background threads that
 * report back through runOnUiThread, and outcomes reach the caller through setResult.
 */
package com.ui.LapseIt.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.BasicHttpContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.GalleryProfileView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;
import com.ui.qcLapseItPro.ea.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.GeneralUtils;
import ui.utils.ImageUtils;
import ui.utils.NetworkUtils;

public class UploadFormView extends Activity{
	
	
	/**
	 * Request codes that route each returning activity to its branch in onActivityResult, so the
	 * three values must stay distinct.
	 */
	private static final int SELECT_CAMERA = 524;
	private static final int SELECT_GALLERY = 525;
	private static final int SELECT_CROP = 526;
	
	/**
	 * Passed to setResult only after the server answers a registration with 201, so a parent
	 * activity can tell a new sign-up from a plain back press.
	 */
	public static final int RESULT_REGISTERED = 7253;
	public static final String SUBSCRIBE_USER_URL = Main.REQUESTS_EC2_URL + "/users/";
	/**
	 * The {username} placeholder is replaced with the URL-encoded saved username. The avatar
	 * upload and the info update post to the same path and differ only in body type: multipart for
	 * the image, URL-encoded form for the fields.
	 */
	public static final String UPDATE_USER_URL = Main.REQUESTS_EC2_URL + "/users/{username}/";
	public static final String UPDATE_AVATAR_URL = Main.REQUESTS_EC2_URL + "/users/{username}/";	
	
	// Class properties
	private ImageView avatarImageView;
	/**
	 * Stays null until the user picks, shoots or crops a picture. A non-null value makes both the
	 * edit flow and the 201 registration branch upload it through updateImage.
	 */
	private Bitmap newAvatar;
	private EditText firstnameText;
	private EditText lastnameText;
	private EditText userText;
	private EditText confirmPassText;
	private EditText passText;
	private EditText emailText;
	private EditText statusText;
	private CheckBox agreeCheck;
	/**
	 * Recomputed by textWatcher after each edit and read by buttonListener. In edit mode onCreate
	 * sets it to true up front, so the button works even if nothing is typed.
	 */
	private boolean dataIsValid;
	private boolean isEditingMode;
	/**
	 * Kept as a field because editProfileHandler shows it but only updateUserInfoHandler's UI
	 * runnables dismiss it, after the background thread has finished.
	 */
	private ProgressDialog updateDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit_view);
		avatarImageView = (ImageView)findViewById(R.id.profile_avatar_image);
		avatarImageView.setOnClickListener(avatarListener);
		
		firstnameText = (EditText)findViewById(R.id.uploadUserFirstname);
		firstnameText.addTextChangedListener(textWatcher);
		
		lastnameText = (EditText)findViewById(R.id.uploadUserLastname);
		lastnameText.addTextChangedListener(textWatcher);	
		
		userText = (EditText)findViewById(R.id.uploadUserUser);
		// UsernameFilterGeneric limits which characters can be typed into the username field.
		// Other fields accept any text.
		userText.setFilters(new InputFilter[]{new LoginFilter.UsernameFilterGeneric()});
		userText.addTextChangedListener(textWatcher);	
		
		statusText = (EditText)findViewById(R.id.uploadUserStatus);
		statusText.addTextChangedListener(textWatcher);
		
		passText = (EditText)findViewById(R.id.uploadUserPw);
		passText.addTextChangedListener(textWatcher);	
		
		confirmPassText = (EditText)findViewById(R.id.uploadUserPwConfirm);
		confirmPassText.addTextChangedListener(textWatcher);
		
		emailText = (EditText)findViewById(R.id.uploadUserEmail);
		emailText.addTextChangedListener(textWatcher);
		
		TextView agreementText = (TextView)findViewById(R.id.uploadLoginDescription);
		agreeCheck = (CheckBox)findViewById(R.id.checkFormAgree);
		
		Button confirmButton = (Button)findViewById(R.id.uploadSignButton);
		confirmButton.setOnClickListener(buttonListener);
		
		// Gives initial focus to the clickable avatar instead of the first text field.
		avatarImageView.setFocusableInTouchMode(true);
		avatarImageView.requestFocus();
		
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
		// At densityDpi 160 or lower, the logo is shrunk to a fixed 75 px height and the agreement
		// text and box are hidden. The box is pre-checked so the agreement test in buttonListener
		// still passes without being visible. At 120 or lower the logo is hidden as well.
		if(metrics.densityDpi <= 160){
	    	ImageView logoHeader = (ImageView)findViewById(R.id.uploadLogo);
			logoHeader.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 75));
	    	agreementText.setVisibility(View.GONE);
	    	agreeCheck.setVisibility(View.GONE);
	    	agreeCheck.setChecked(true);
			if(metrics.densityDpi <= 120){
				logoHeader.setVisibility(View.GONE);
	    	}
		}
		
		// If there is extra data to show, we may be in editing mode
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("profileData")){
			// Set before the setText calls below. Those calls fire textWatcher, which recomputes
			// the flag from the prefilled username and email.
			dataIsValid = true;
			isEditingMode = true;
			
			// Let's try to parse out the profile data
			try {
				// getString throws JSONException for a missing key, which skips every prefill step
				// after that key. For example, a profile without "status" leaves the avatar,
				// password hints and email untouched, while the button text already reads "Update
				// Profile".
				JSONObject profileJSON = new JSONObject(getIntent().getExtras().getString("profileData"));
				confirmButton.setText("Update Profile");
				
				// First name, if not null and we can
				String firstName = profileJSON.getString("firstname");
				// Skips both empty values and the literal text "null", so a blank profile field
				// keeps its layout hint instead of showing "null".
				if(firstName.length() > 0 && !firstName.contentEquals("null")){
					firstnameText.setText(firstName);
				}
				
				// Last name, if not null and we can
				String lastName = profileJSON.getString("lastname");
				if(lastName.length() > 0 && !lastName.contentEquals("null")){
					lastnameText.setText(lastName);
				}
				
				// Username is not going to be edittable
				String userName = profileJSON.getString("username");
				// Shown with an "@" prefix and locked. Edit requests take the username from
				// settings rather than from this field, and because the field is non-empty, the
				// edit-mode validity check on it always passes.
				userText.setText("@" + userName);
				userText.setTextColor(Color.DKGRAY);
				userText.setEnabled(false);
				userText.setFocusable(false);
				
				// Status
				String status = profileJSON.getString("status");
				if(status.length() > 0 && !status.contentEquals("null")){
					statusText.setText(status);
				}
				
				// The password is not required
				passText.setHint("Your new password (Optional)");				
				confirmPassText.setHint("Confirm your password (Optional)");
				
				// We don't need the agreement part
				agreementText.setVisibility(View.GONE);
				agreeCheck.setVisibility(View.GONE);
				
				// Load the current avatar
				String avatarURL = Main.REQUESTS_S3_AVATAR.replace("{username}", URLEncoder.encode(userName));
				// Clears any earlier bitmap before ImageLoader fetches the stored avatar
				// asynchronously, so the old picture is not shown while loading.
				avatarImageView.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(Uri.parse(avatarURL).toString(),
						avatarImageView, GeneralUtils.AvatarLoadingListener);
				
				// Email is required
				String email = profileJSON.getString("email");
				emailText.setText(email);								
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			isEditingMode = false;
			
			// Clean avatar picture from any changes
			avatarImageView.setImageBitmap(null);
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_placeholder,
					avatarImageView);
		}
	}
	

    /**
     * The device key is Build.BRAND, Build.PRODUCT and Build.DEVICE joined with "/" and matched
     * exactly, case-sensitively, against the fixed list. avatarListener and the SELECT_CAMERA
     * branch both call this, so they agree on when the picture is read from /sdcard/tmp.
     */
    private boolean hasImageCaptureBug() {

        // a list of known devices that don't properly support
        // android.provider.MediaStore.ACTION_IMAGE_CAPTURE through getData()
        // so we need to pass a URI with EXTRA_OUTPUT instead
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(Build.BRAND + "/"
            + Build.PRODUCT + "/"
            + Build.DEVICE);
    }
	
    /**
     * Helper to kick off a cropping of an image.
     * @param picUri Internal Uri of the captured or selected picture.
     */
    private void performCrop(Uri picUri){
    	// Logs the incoming Uri before the crop is attempted.
    	Log.d("trace", "Bla " + picUri);
    	try{
    		// If no activity resolves this action, startActivityForResult throws and the catch
    		// below uses the uncropped picture through saveAndUsePicture.
    		Intent cropIntent = new Intent("com.android.camera.action.CROP");
    		cropIntent.setDataAndType(picUri, "image/*");
    		cropIntent.putExtra("crop", "true");
    		// Requests a square 1:1 crop scaled to 150 by 150. With return-data set, the result
    		// comes back as the "data" bitmap extra that the SELECT_CROP branch reads.
    		cropIntent.putExtra("aspectX", 1);
    		cropIntent.putExtra("aspectY", 1);
    		cropIntent.putExtra("outputX", 150);
    		cropIntent.putExtra("outputY", 150);
    		cropIntent.putExtra("return-data", true);
    		startActivityForResult(cropIntent, SELECT_CROP);
    	}catch(Exception ex){
    		
    		// If we didn't do the treatment all right, we can use it as is
    		saveAndUsePicture(picUri);
    		ex.printStackTrace();
    	}
    }
    
    
    /**
     * Handler used as fallback to save any picture that can't be cropped.
     * @param picUri Uri of the picture that could not be cropped.
     */
    private void saveAndUsePicture(Uri picUri){

		// Every avatar path writes to the same temp_avatar.png at the external storage root,
		// deleting any previous copy first, so only the latest pick exists on disk.
		String filenameFinal = "temp_avatar.png";
		File sdCardDirectoryFinal = Environment.getExternalStorageDirectory();
		sdCardDirectoryFinal.mkdirs();
		File imageFileFinal = new File(sdCardDirectoryFinal, filenameFinal);
		if (imageFileFinal.exists()) {
			imageFileFinal.delete();
		}
		// newAvatar is assigned before the file is written. If compress or close fails, the
		// decoded bitmap is still kept for upload even though the preview is not updated.
		try {
			// Decode the uri down to at most 250px
			newAvatar = ImageUtils.decodeUri(this, picUri, 250, 250);

			// Get the final file
			FileOutputStream outputStream = new FileOutputStream(imageFileFinal);
			newAvatar.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			outputStream.close();

			// Set avatar
			avatarImageView.setImageBitmap(null);
			ImageLoader.getInstance().displayImage("file://" + imageFileFinal.getCanonicalPath(),
					avatarImageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) { 
	    case SELECT_CAMERA:
	        if(resultCode == RESULT_OK){

	        	try{

					// Get image URI
					Uri selectedImage = null;
		        	
		        	// From the temporary file on devices with the capture bug, otherwise from the intent
		        	if (hasImageCaptureBug()) {
		                // On listed devices the camera wrote to /sdcard/tmp, as requested in
		                // avatarListener. The file is inserted into MediaStore to get a content
		                // Uri, and the temporary file is then deleted.
		                File fi = new File("/sdcard/tmp");
		                try {
		                	selectedImage = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), fi.getCanonicalPath(), null, null));
		                    if (!fi.delete()) {
		                        Log.i("logMarker", "Failed to delete " + fi);
		                    }
		                } catch (FileNotFoundException e) {
		                    e.printStackTrace();
		                }
		            } else {
		            	// A null intent here means there is neither a Uri nor extras to read, so
		            	// the user is sent to the gallery option.
		            	if(imageReturnedIntent != null){
		            		selectedImage = imageReturnedIntent.getData();
		            	}else{
		            		Toast.makeText(this, "Sorry but we were unable to access the picture, use a gallery image instead !", Toast.LENGTH_LONG).show();
		            		Toast.makeText(this, "Sorry but we were unable to access the picture, use a gallery image instead !", Toast.LENGTH_LONG).show();
		            		return;
		            	}
		            }

			        // Without a URI, look for a bitmap in the extras
			        if(selectedImage == null){
			        	boolean gotImage = false;
			        	if(imageReturnedIntent.getExtras() != null){
				            // Takes the first extra whose value is a Bitmap, whatever its key, and
				            // stops at the break. That bitmap is used uncropped.
				            for(String key : imageReturnedIntent.getExtras().keySet()){
				            	Object value = imageReturnedIntent.getExtras().get(key);
				            	if(value != null){
				                	try {
										if(Bitmap.class.isInstance(value)){
											String filenameFinal = "temp_avatar.png";
											File sdCardDirectoryFinal = Environment.getExternalStorageDirectory();
											sdCardDirectoryFinal.mkdirs();
											File imageFileFinal = new File(sdCardDirectoryFinal, filenameFinal);
											if (imageFileFinal.exists()) {
												imageFileFinal.delete();
											}
									        newAvatar = (Bitmap)value;
									        FileOutputStream outputStream = new FileOutputStream(imageFileFinal);
									        newAvatar.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
									        outputStream.close();
				
											// Set avatar
											avatarImageView.setImageBitmap(null);
											ImageLoader.getInstance().displayImage("file://" + imageFileFinal.getCanonicalPath(),
													avatarImageView);
											
											gotImage = true;
											break;
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
				            	}
				            }
			        	}
			            
			            // Reached when no extra held a Bitmap, for example when the extras bundle
			            // was null.
			            if(!gotImage){
			        		Toast.makeText(this, "Sorry but we were unable to access the picture, use a gallery image instead !", Toast.LENGTH_LONG).show();
			        		Toast.makeText(this, "Sorry but we were unable to access the picture, use a gallery image instead !", Toast.LENGTH_LONG).show();
			            }
			        }else{
			        	
			        	// We need to crop our new profile then
				        performCrop(selectedImage);		
			        }
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }

	        break;
	    // A picked gallery image always goes to the crop step first. The saveAndUsePicture
	    // fallback applies only if the crop activity cannot be started.
	    case SELECT_GALLERY:
	        try{
		        if(resultCode == RESULT_OK){
		            Uri selectedImage = imageReturnedIntent.getData();
		            performCrop(selectedImage);
		        }
	        }catch(Exception ex){
	        	ex.printStackTrace();
	        }
	        break;
	    // Reads the "data" bitmap requested by performCrop's return-data extra. A crop that
	    // returns without extras or without that bitmap leaves the previous avatar in place.
	    case SELECT_CROP:
	    	
	    	try{
		    	
		    	// Check if we really managed to crop
		    	if(resultCode == RESULT_OK){
		    		
		    		// We need to process the extra to get the final image
		    		if(imageReturnedIntent != null){
				        Bundle extras = imageReturnedIntent.getExtras();				        
				        if (extras != null) {	  //Get image	        
				            Bitmap photo = extras.getParcelable("data");
				            Log.v("trace", "Crop success " + photo);
				            
				            if(photo != null){
								try {
									String filenameFinal = "temp_avatar.png";
									File sdCardDirectoryFinal = Environment.getExternalStorageDirectory();
									sdCardDirectoryFinal.mkdirs();
									File imageFileFinal = new File(sdCardDirectoryFinal, filenameFinal);
									if (imageFileFinal.exists()) {
										imageFileFinal.delete();
									}
			
									// Get the final file
									newAvatar = photo;
									FileOutputStream outputStream = new FileOutputStream(imageFileFinal);
									newAvatar.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
									outputStream.close();
			
									// Set avatar
									avatarImageView.setImageBitmap(null);
									ImageLoader.getInstance().displayImage("file://" + imageFileFinal.getCanonicalPath(),
											avatarImageView);
								} catch (FileNotFoundException e) {									
									e.printStackTrace();
								}
				            }
				        }		        
		    		}
		        }
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    	
	        break;
	    }
	        
	}
	
	private View.OnClickListener avatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A single listener serves both dialog buttons. Only BUTTON_POSITIVE (Camera) starts a
			// capture, and every other value, which here is the neutral Gallery button, opens the
			// picker.
			DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){						
						Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Only listed devices get EXTRA_OUTPUT, so only they find the picture in
						// /sdcard/tmp. Other devices return it as intent data or extras.
						if (hasImageCaptureBug()) {
							takePicture.putExtra(MediaStore.EXTRA_OUTPUT,				            
									Uri.fromFile(new File("/sdcard/tmp")));
						}
						startActivityForResult(takePicture, SELECT_CAMERA);
					}else{
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, SELECT_GALLERY);
					}
				}
			};
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UploadFormView.this);
			alertBuilder.setMessage("Select from which source you want to choose your picture !");
			alertBuilder.setPositiveButton("Camera", dialogClick);
			alertBuilder.setNeutralButton("Gallery", dialogClick);
			alertBuilder.show();
		}
	};
	
	/**
	 * One instance is attached to all seven text fields. Only afterTextChanged does work: it
	 * recomputes dataIsValid from the current field lengths, whichever field changed.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {

			// We have specific auth rules for editing users
			if(isEditingMode){
				// Edit mode requires only username and email, leaving the password optional. First
				// name, last name and status are never required in either mode, though editing
				// them still triggers this recomputation.
				if(userText.length() > 0 && emailText.length() > 0){
					dataIsValid = true;
				}else{
					dataIsValid = false;
				}				
			}else{

				if(userText.length() > 0 && passText.length() > 0 && confirmPassText.length() > 0 &&
						emailText.length() > 0){
					dataIsValid = true;
				}else{
					dataIsValid = false;
				}
			}
		}
	};
	
	/**
	 * The checks run in a fixed order and stop at the first failure: required fields, password
	 * match, email format, and agreement (sign-up only). Only then does it dispatch to the edit or
	 * sign-up handler.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// First we need to check if we have all information
			if(dataIsValid == false){
				Toast.makeText(UploadFormView.this, "Please, all fields must be filled.", Toast.LENGTH_LONG).show();	
			}else{
				
				// In edit mode two empty password fields match, so skipping the optional password
				// passes. Typing "abc" in one field and leaving the other empty stops here.
				if(passText.getText().toString().contentEquals(confirmPassText.getText().toString()) == false){
					Toast.makeText(UploadFormView.this, "Your password does not match !", Toast.LENGTH_LONG).show();					
				}else{
					if(checkEmail(emailText.getText().toString()) == false){
						Toast.makeText(UploadFormView.this, "Your email is invalid !", Toast.LENGTH_LONG).show();
					}else{
						if(isEditingMode == false && agreeCheck.isChecked() == false){
							Toast.makeText(UploadFormView.this, "You need to agree with the terms or hit back button !", Toast.LENGTH_LONG).show();
						}else{
							
							// If we are editing, we need to save all our data in related methods
							if(isEditingMode){
								editProfileHandler();
							}else{

								// Let's see if we have to subscribe our guy
								subscribeUserHandler(userText.getText().toString(), passText.getText().toString(),
										emailText.getText().toString());
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Posted to the UI thread when subscribeUserHandler's background thread throws before a
	 * response is handled.
	 */
	private Runnable errorHandler = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(UploadFormView.this, "An error ocurred while signing in, please try again !", Toast.LENGTH_LONG).show();
		}
	};
	
	// Regex
	boolean checkEmail(String inputMail) {
		 Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
		 return pattern.matcher(inputMail).matches();
	}
	    

	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	// Handle an edit profile action
	private void editProfileHandler(){
		
		// Before going on, we need to check if we are all identified
		final String savedUsername = SettingsHelper.getSetting(this, SettingsHelper.GALLERY_USERNAME);
		// Without a saved gallery username the method returns silently: no dialog is shown and no
		// message is given.
		if(savedUsername == null){
			return;
		}else{
			
			// We need to show a loading dialog
			updateDialog = new ProgressDialog(this);
			// Not cancelable, so the form cannot be used while the background requests run. It is
			// dismissed only in updateUserInfoHandler.
			updateDialog.setTitle("Updating your profile ...");
			updateDialog.setMessage("Please wait a moment ...");
			updateDialog.setCancelable(false);
			updateDialog.show();
			
			// Updating our profile needs to be threated specially when there isn't an image selected.
			// In this case, we can skip updating image and just update user information.
			new Thread(new Runnable() {
				
				@Override
				public void run() {

			        // With a new avatar, updateImage(…, true) chains into updateUserInfoHandler on
			        // this same thread, whether or not the avatar went up. Either way, updateDialog
			        // is dismissed only from updateUserInfoHandler's UI runnables.
			        if(newAvatar != null){
			        	updateImage(savedUsername, true);
			        }else{
					    updateUserInfoHandler(savedUsername);
			        }
				}
			}).start();
		}
	}
	
	// Update our image
	public void updateImage(String username, boolean doUpdate){
		
		// Uses a plain DefaultHttpClient, unlike updateUserInfoHandler, which gets its client from
		// NetworkUtils.getAuthenticatedClient.
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(UPDATE_AVATAR_URL.replace("{username}", URLEncoder.encode(username)));

		// Empties ImageLoader's disc and memory caches entirely, so the avatar shown later from
		// the unchanged avatar URL is downloaded again rather than served from the cache.
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();
		
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Re-encodes the in-memory newAvatar as PNG. The quality value of 100 has no effect on
            // this lossless format.
            newAvatar.compress(Bitmap.CompressFormat.PNG, 100, bao);
            byte [] data = bao.toByteArray();
            
            // For a normal PNG
            ByteArrayBody bab = new ByteArrayBody(data, "avatar_" + username + ".png");
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("avatar", bab);
            httpPost.setEntity(entity);    
            
            // The response body is only logged and the status code is not inspected, so the
            // doUpdate step below runs whether or not the upload succeeded.
            HttpResponse response = httpClient.execute(httpPost, localContext);       
            HttpEntity resEntity = response.getEntity();
            
            // Get response body
            String resultBody = EntityUtils.toString(resEntity);
            EntityUtils.consume(resEntity);
            Log.v("trace", "Avatar update response: " + resultBody);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Do the user info update too
        if(doUpdate){
        	updateUserInfoHandler(username);
        }
	}
	
	// Update the users info
	private void updateUserInfoHandler(String username){

		try{
			HttpClient httpclient = NetworkUtils.getAuthenticatedClient(this);
			// Forces HTTP/1.1 on the client's parameters before the request is built.
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(UPDATE_USER_URL.replace("{username}", URLEncoder.encode(username)));            
			
			httppost.addHeader("LAPSEIT_AUTH", "");
			
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Optional fields are added only when non-empty, so a field cleared here is left out
			// of the request rather than sent blank.
			if(firstnameText.getText().length() > 0){
				nameValuePairs.add(new BasicNameValuePair("firstname", firstnameText.getText().toString()));
			}
			if(lastnameText.getText().length() > 0){
				nameValuePairs.add(new BasicNameValuePair("lastname", lastnameText.getText().toString()));
			}
			if(statusText.getText().length() > 0){
				nameValuePairs.add(new BasicNameValuePair("status", statusText.getText().toString()));
			}
			// The password is sent only when both fields are filled. buttonListener has already
			// confirmed that they are equal.
			if(passText.getText().length() > 0 && confirmPassText.getText().length() > 0){
				nameValuePairs.add(new BasicNameValuePair("password", passText.getText().toString()));
			}
			
			// Email is sent on every update, since both validity rules require it.
			nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			// Get response body
            String resultBody = EntityUtils.toString(resEntity);
            EntityUtils.consume(resEntity);
            Log.v("trace", "Update response: " + resultBody);
			final int responseCode  = response.getStatusLine().getStatusCode();
			
			// Always dismisses updateDialog. Code 200 returns RESULT_PROFILE_UPDATED and closes
			// the form, and 409 shows the duplicate-email toast. Any other code closes the dialog
			// but leaves the form open with no message.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(updateDialog != null && updateDialog.isShowing()){
						updateDialog.dismiss();
						updateDialog = null;
					}
					
					if(responseCode == 200){
						UploadFormView.this.setResult(GalleryProfileView.RESULT_PROFILE_UPDATED);
						UploadFormView.this.finish();
					}else if(responseCode == 409){
						Toast.makeText(UploadFormView.this, "This email is already registered !", Toast.LENGTH_LONG).show();
					}
				}
			});
			
        } catch (Exception e) {
            e.printStackTrace();
			// Any exception in building, sending or reading the request ends here, so the
			// non-cancelable dialog is always dismissed.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(updateDialog != null && updateDialog.isShowing()){
						updateDialog.dismiss();
						updateDialog = null;
					}
					Toast.makeText(UploadFormView.this, R.string.server_unreachable, Toast.LENGTH_LONG).show();
				}
			});
        }
	}
	
	// Handle a subscribe user action
	private void subscribeUserHandler(final String username, final String password, final String email){

		// We need to show a loading dialog
		final ProgressDialog dialog = new ProgressDialog(this);
		// This dialog is a local captured by the background thread, unlike updateDialog in the
		// edit flow.
		dialog.setTitle("Signing you in ...");
		dialog.setMessage("Please wait a moment ...");
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
					// Registration is a PUT to the users collection without an authenticated
					// client. The auth token for later requests comes back in the response.
					HttpPut httpPut = new HttpPut(SUBSCRIBE_USER_URL);
					
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// Username, password and email are always sent. First name, last name and
					// status are added only when non-empty.
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					nameValuePairs.add(new BasicNameValuePair("email", email));

					if(firstnameText.getText().length() > 0){
						nameValuePairs.add(new BasicNameValuePair("firstname", firstnameText.getText().toString()));
					}
					if(lastnameText.getText().length() > 0){
						nameValuePairs.add(new BasicNameValuePair("lastname", lastnameText.getText().toString()));
					}
					if(statusText.getText().length() > 0){
						nameValuePairs.add(new BasicNameValuePair("status", statusText.getText().toString()));
					}
					
					httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					HttpResponse response = httpclient.execute(httpPut);
					HttpEntity resEntity = response.getEntity();
					
					// Get response body
					String resultBody = "";
					// A null entity leaves resultBody as "". new JSONObject("") then throws, so
					// responseJSON stays null and the dialog below takes the fallback messages.
					if(resEntity != null){
						try{
			    			resultBody = EntityUtils.toString(resEntity);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					if(resEntity != null){
						EntityUtils.consume(resEntity);
					}
					
					final int responseCode = response.getStatusLine().getStatusCode();
					if(dialog != null){
						if(dialog.isShowing()){
							dialog.dismiss();
						}
					}
					
					// We need to evaluate the result too
	    			JSONObject responseJSON = null;
	    			try {
						responseJSON = new JSONObject(resultBody);
						// The response carries the auth token, so only the code is logged
						Log.d("trace", "Register result is " + responseCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			
	    			// If we return with good info, display a dialog for success
	    			final JSONObject dialogJSON = responseJSON;
	    			runOnUiThread(new Runnable() {
	    				
	    				// Because we want to end the activity for our screen after we press the
	    				// result dialog, we need this property
	    				boolean finishAfterDialog;
	    				
	    				@Override
	    				public void run() {

	    					// Prepare the popup
	    					AlertDialog dialog = new AlertDialog.Builder(UploadFormView.this).create();
	    					
	    					// Fill it with the right message
	    					switch(responseCode){
	    					// A 201 response with a null body JSON skips the break inside the if
	    					// and falls into default. That case shows the "Something went wrong"
	    					// message and does not finish or set RESULT_REGISTERED.
	    					case 201:
	    						if(dialogJSON != null){

		    						try {
										// The username stored in settings and used for the avatar
										// upload is the one returned by the server, which shadows
										// the method parameter.
										final String username = dialogJSON.getString("username");
										String authToken = dialogJSON.getString("authToken");

										SettingsHelper.updateSetting(UploadFormView.this, SettingsHelper.GALLERY_USERNAME,
												username);
										// A missing username or authToken key is caught below, and
										// the success dialog, result code and finish still follow.
										SettingsHelper.updateSetting(UploadFormView.this, SettingsHelper.GALLERY_AUTHTOKEN,
												authToken);

										if(newAvatar != null){
											
											// The upload needs the network, so keep it off the UI thread
											new Thread(new Runnable() {
												
												@Override
												public void run() {
													// Passes false because the account fields were
													// already sent in the PUT. Only the image is
													// uploaded.
													updateImage(username, false);
												}
											}).start();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
		    						
		    						// We need to get that result to our main activity
		    						dialog.setTitle("Welcome to our Gallery");
		    						dialog.setMessage("You are now member of Lapse It Gallery and when you are allowed to upload videos to the gallery's website at gallery.example/gallery !");
		    						
		    						// Let's say that we finished so parents can do further actions
		    						UploadFormView.this.setResult(RESULT_REGISTERED);
		    						finishAfterDialog = true;
		    						break;
	    						}
	    					// For any other status, the server's "message" value becomes the
	    					// dialog text. If that key is missing, the dialog shows only its
	    					// title.
	    					default:
	    						dialog.setTitle("Review your information");
	    						if(dialogJSON != null){
		    						try {
										String message = dialogJSON.getString("message");
										dialog.setMessage(message);
									} catch (Exception e) {
										e.printStackTrace();
									}
	    						}else{
	    							dialog.setMessage("Something went wrong, please contact us or try again later !");
	    						}
	    						break;
	    					}

	    					// Set the button for it
	    					dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
	    							new DialogInterface.OnClickListener() {
	    						
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											// We can close the dialog
											dialog.dismiss();
											
											// And maybe call a finish if it's successful
											if(finishAfterDialog){
												UploadFormView.this.finish();
											}
										}
									});
	    					dialog.show();
	    				}
	    			});
					
				}catch(Exception e){
					e.printStackTrace();
					// Dismisses the progress dialog before the generic sign-in error toast runs on
					// the UI thread.
					dialog.dismiss();
					runOnUiThread(errorHandler);
				}
			}
		}).start();
	}
		    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);    
    }
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed is not called, so whether the back press closes this activity
		// depends only on a.a(this).
		a.a(this);
	}
}
