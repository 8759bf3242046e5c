/*
 * Shows an upload's header card followed by the users who liked it, each row carrying an avatar,
 * name and follow button. setJSONAndPopulate also checks whether the signed-in gallery user
 * appears among the likers, writes the answer to the activity's wasLiked flag and swaps the header
 * button icon to match. A follow-button tap starts a GalleryFollowRequestTask, locks orientation
 * and shows a progress dialog. followListener closes that dialog and unlocks orientation, and on
 * success asks the activity to reload so every row's follow state comes back from the server. An
 * avatar tap opens the liker's profile.
 */
package com.ui.LapseIt.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.requests.GalleryFollowRequestTask;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.GeneralUtils;
import ui.utils.NetworkUtils;
import ui.utils.OrientationUtils;

public class GalleryLikesAdapter extends ArrayAdapter<Object>
{
	/**
	 * Header object rendered at position 0; setHeaderJSON also refreshes the list, direct
	 * assignment does not.
	 */
	public JSONObject mHeaderJSON;
	/**
	 * Liker objects, one per row after the header; each needs username, name and is_following for
	 * its row to bind fully.
	 */
	public JSONArray  mResultJSON;
	
	/**
	 * Dialog shown while a follow request runs; created in the click handler and dismissed and
	 * cleared in either listener callback.
	 */
	private ProgressDialog requestProgress;
	
	private GalleryLikesView mActivity;
	
	public GalleryLikesAdapter(GalleryLikesView activity)
	{
		super(activity, 0);
		
		mActivity = activity;
	}
	
	public void setHeaderJSON(JSONObject headerJSON)
	{
		mHeaderJSON = headerJSON;
		notifyDataSetChanged();
	}
	
	/**
	 * resultJSON must be non-null, since its length is read directly.
	 */
	public void setJSONAndPopulate(JSONArray resultJSON)
	{			
		mResultJSON = resultJSON;
		
		//check here if I liked the upload
		mActivity.wasLiked = false;
		
		String myUsername = SettingsHelper.getSetting(mActivity, SettingsHelper.GALLERY_USERNAME);
		
		// With no stored gallery username the scan is skipped and wasLiked stays false.
		if (myUsername != null)
		{
			for (int i = 0; i < resultJSON.length(); ++i)
			{				
				try
				{
					// Stops at the first exact username match; an entry without a username is
					// logged and the scan moves on to the next.
					String username = resultJSON.getJSONObject(i).getString("username");
					
					if (username.contentEquals(myUsername))
					{
						mActivity.wasLiked = true;
						break;
					}
				}
				catch (JSONException jsone)
				{
					jsone.printStackTrace();
				}
			}
		}
	
		// Not liked shows the like icon, liked shows the unlike icon, so the button always offers
		// the opposite of the current state.
		if (!mActivity.wasLiked)
			mActivity.headerRightButton.setImageResource(R.drawable.ic_menu_like);
		else
			mActivity.headerRightButton.setImageResource(R.drawable.ic_menu_unlike);
		
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position)
	{
		try
		{
			// Position 0 is the header and position n is liker index n-1; an index past the end is
			// logged and null is returned.
			return (position == 0) ? mHeaderJSON : mResultJSON.get(position - 1);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Header rows and liker rows use different layouts, so separate view types stop a header
		// view being recycled into a liker row and the reverse.
		return (position == 0) ? 0 : 1;
	}
	
	@Override
	public int getCount()
	{	
		// A header with 5 likers gives 6 rows; a header alone gives 1; nothing set gives 0.
		return (mResultJSON != null) ? mResultJSON.length() + 1 : ( (mHeaderJSON != null) ? 1 : 0);
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Only liker rows are enabled; the header row never responds as a list item.
		return position != 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(position == 0)
		{
			if (convertView == null)
			{
				convertView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.new_gallery_video_item, null);
				
				HeaderContentRenderer renderer = new HeaderContentRenderer();
				
				renderer.imageContainer = (ImageView ) convertView.findViewById(R.id.gallerycustomitem_image);
				renderer.title          = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_title);
				renderer.description    = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_desc);
				renderer.user           = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_user);
				renderer.datetime       = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_datetime);
				renderer.likes          = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_likes);
				renderer.comments       = (TextView  ) convertView.findViewById(R.id.gallerycustomitem_comments);
				
				convertView.setTag(renderer);
			}
			
			HeaderContentRenderer renderer = (HeaderContentRenderer) convertView.getTag();
			
			try
			{
				JSONObject positionJSON = mHeaderJSON;
				
				String title           = positionJSON.getString("title");
		    	String filename         = positionJSON.getString("filename");
		    	String upload_id        = positionJSON.getString("upload_id");
		    	String username         = positionJSON.getString("username");
		    	String description     	= positionJSON.getString("desc");
		    	
		    	String creation_date    = positionJSON.getString("ts_created");
		    	
		    	int likes = positionJSON.getInt("likes");
		    	int comments = positionJSON.getInt("comments");
		    	
		    	renderer.title.setText(title);
		    	
		    	if(description.trim().length() > 0)
		    		renderer.description.setText(description);
		    	else
		    		renderer.description.setText("No description yet");
		    	
		    	try
		    	{
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
					
					// ts_created has no milliseconds or zone, so ".000+0000" is appended to fit
					// the pattern and read it as UTC; on a parse failure the date view keeps its
					// previous text.
					Date uploadDatetime = df.parse(creation_date + ".000+0000");

					String formattedDate = DateUtils.getRelativeTimeSpanString(uploadDatetime.getTime()).toString();
					
					renderer.datetime.setText(formattedDate);
		    	}
				catch (ParseException e) {e.printStackTrace();}	    	
		    	
		    	renderer.user.setText("@" + username);
		    	
		    	renderer.likes.setText(String.valueOf(likes));
		    	
		    	renderer.comments.setText(String.valueOf(comments));
		    	
		    	String thumbURL = null;
		    	boolean newStorage = positionJSON.getBoolean("new_storage");
		    	
		    	// new_storage picks the thumbnail URL template: the new one is keyed by upload id,
		    	// the old one by filename.
		    	if (newStorage)
		    		thumbURL = Main.REQUESTS_S3_THUMBS.replace("{upload_id}",  upload_id);
	    		else
	    			thumbURL = Main.REQUESTS_S3_THUMBS_OLD.replace("{filename}", filename);
		    	
		    	Uri imageURI = Uri.parse(thumbURL);

		    	// Cleared first so a recycled header does not briefly show another upload's image.
		    	renderer.imageContainer.setImageBitmap(null);
		    	ImageLoader.getInstance().displayImage(imageURI.toString(), renderer.imageContainer, GeneralUtils.ThumbLoadingListener);
			}
			catch (JSONException je){ je.printStackTrace(); }
		}
		else
		{
			if (convertView == null)
			{
				convertView					  = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.new_gallery_follow_item, null);
				
				ContentFollowRenderer renderer = new ContentFollowRenderer();
				
				renderer.avatarImageView      = (ImageView) convertView.findViewById(R.id.gallery_new_profile_avatar);
				renderer.fullnameTextView     = (TextView ) convertView.findViewById(R.id.gallery_new_profile_fullname);
				renderer.usernameTextView     = (TextView ) convertView.findViewById(R.id.gallery_new_profile_username);
				renderer.followStatusButton   = (Button   ) convertView.findViewById(R.id.gallery_new_profile_follow_button);
				
				// Avatar and button share one listener, which tells them apart by view id; the
				// row's model is attached to both on every bind.
				renderer.avatarImageView.setOnClickListener(followCellClickHandler);
				renderer.followStatusButton.setOnClickListener(followCellClickHandler);
																
				convertView.setTag(renderer);
			}
					
			ContentFollowRenderer renderer = (ContentFollowRenderer) convertView.getTag();
			
			try
			{
				JSONObject currentModel = (JSONObject) getItem(position);
				
				String fullname         = currentModel.getString("name");
				String username         = currentModel.getString("username");
		    	
				// A missing is_following key throws here and skips the rest of this row's binding.
				boolean isFollowing          = currentModel.getBoolean("is_following");
		    	
		    	renderer.avatarImageView.setTag(currentModel);
		    	renderer.followStatusButton.setTag(currentModel);
		    	
		    	// Username is URL-encoded before it is placed in the avatar URL template.
		    	Uri avatarURI = Uri.parse(Main.REQUESTS_S3_AVATAR.replace("{username}", URLEncoder.encode(username)));
		    	
		    	renderer.avatarImageView.setImageBitmap(null);
		    	ImageLoader.getInstance().displayImage(avatarURI.toString(), renderer.avatarImageView, GeneralUtils.AvatarLoadingListener);
		    	
		    	
		    	// A full name of 0 or 1 characters falls back to the username, so "" or "A" both
		    	// display the username.
		    	if (fullname.length() > 1)
		    		renderer.fullnameTextView.setText(fullname);
		    	else
		    		renderer.fullnameTextView.setText(username);
		    	
		    	renderer.usernameTextView.setText("@" + username);
				
				String myUsername = SettingsHelper.getSetting(mActivity, SettingsHelper.GALLERY_USERNAME);
				
				// The own-user check comes first, so the signed-in user's row shows "You" even
				// when is_following is true.
				if (myUsername != null && username.contentEquals(myUsername))
				{
					renderer.followStatusButton.setBackgroundResource(R.drawable.gallery_profile_unfollow_button);
					renderer.followStatusButton.setText("You");
				}
				else if (isFollowing)
				{
					renderer.followStatusButton.setBackgroundResource(R.drawable.gallery_profile_unfollow_button);
					renderer.followStatusButton.setText("Unfollow");
				}
				else
				{
					renderer.followStatusButton.setBackgroundResource(R.drawable.gallery_profile_follow_button);
					renderer.followStatusButton.setText("Follow");
				}
			}
			catch (JSONException je){ je.printStackTrace(); }
		}
		
		return convertView;
	}
	
	private class ContentFollowRenderer
	{
		public ImageView avatarImageView;
		public TextView  fullnameTextView;
		public TextView  usernameTextView;
		public Button    followStatusButton;
	}
	
	private class HeaderContentRenderer
	{
		public ImageView imageContainer;
		public TextView  title;
		public TextView  description;
		public TextView  user;
		public TextView  datetime;
		public TextView  likes;
		public TextView  comments;
	}
	
	private View.OnClickListener followCellClickHandler = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			// Follow-button taps send a follow request; avatar taps open the profile screen; taps
			// on any other view do nothing.
			if (v.getId() == R.id.gallery_new_profile_follow_button)
			{	
				JSONObject model = (JSONObject) v.getTag();
				
				if (model != null)
				{
					try
					{
						String myUsername = SettingsHelper.getSetting(mActivity, SettingsHelper.GALLERY_USERNAME);
						String username = model.getString("username");
						
						// Tapping the button on one's own row sends no request.
						if (myUsername != null && myUsername.contentEquals(username))
						{
							//skip this
							return;
						}
						
						boolean isFollowing          = model.getBoolean("is_following");
						
						// Passes the row's current is_following value; the local model is not
						// updated, and the button changes only after the reload in
						// onGalleryFollowResult.
						new GalleryFollowRequestTask(mActivity, followListener, username, isFollowing).execute();
						
						// Orientation stays locked until one of followListener's callbacks unlocks
						// it.
						OrientationUtils.lockScreen(mActivity);
						  
						requestProgress = new ProgressDialog(mActivity);
						// The dialog can be dismissed with back but not by touching outside it.
						requestProgress.setCancelable(true);
						requestProgress.setCanceledOnTouchOutside(false);
						requestProgress.setMessage(mActivity.getString(R.string.processing_profile_changes));
						  
						requestProgress.show();
					}
					catch (JSONException je)
					{
						je.printStackTrace();
					}
				}
			}
			else if (v.getId() == R.id.gallery_new_profile_avatar)
			{
				JSONObject model = (JSONObject) v.getTag();
				
				if (model != null)
				{
					try
					{
						String username = model.getString("username");
						
						//open the profile activity
						Intent profileIntent = new Intent(mActivity, GalleryProfileView.class);
						profileIntent.putExtra("profileUser", username);
						profileIntent.putExtra("standalone", true);
	
						// Clearing the static profile adapter keeps the new profile screen from
						// finding the previous profile's adapter still set.
						if (GalleryProfileView.profileAdapter != null)
							GalleryProfileView.profileAdapter = null;
	
						mActivity.startActivity(profileIntent);		
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private GalleryFollowRequestTask.GalleryFollowRequestListener followListener = new GalleryFollowRequestTask.GalleryFollowRequestListener()
	{	
		@Override
		public void onGalleryFollowResult(JSONObject resultJSON)
		{
			// The dialog is dismissed and cleared only if it is still showing.
			if (requestProgress != null)
			{
				if (requestProgress.isShowing())
				{
					requestProgress.dismiss();
					requestProgress = null;
				}
			}
			
			OrientationUtils.unlockScreen(mActivity);
			
			//refresh the data
			mActivity.refreshData(mActivity.getString(R.string.processing_profile_changes));
		}
		
		@Override
		public void onGalleryFollowFailed(int errorCode, String message)
		{
			if(requestProgress != null)
			{
				if(requestProgress.isShowing())
				{
					requestProgress.dismiss();
					requestProgress = null;
				}
			}
			
			// A 401 status brings up the login dialog; any other code shows a generic toast, and
			// no reload happens on failure.
			if(errorCode == 401)
				NetworkUtils.createLoginDialog(mActivity, true);
			else
				Toast.makeText(mActivity, "An error ocurred, please try again later", Toast.LENGTH_LONG).show();
				
			OrientationUtils.unlockScreen(mActivity);
		}
	};
}
