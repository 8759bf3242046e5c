/*
 * Shows an upload's header card followed by its comments, both taken from JSON handed in by the
 * owning comments screen. setHeaderJSON and setJSONAndPopulate store the data and notify the list,
 * which then calls getCount, getItemViewType and getView. Position 0 maps to the header object and
 * position n to element n-1 of the comment array. Each row's child views are looked up once and
 * cached in a holder kept as the row's tag, while thumbnails and avatars load asynchronously
 * through the shared ImageLoader. Tapping a commenter's avatar opens that user's profile screen.
 */
package com.ui.LapseIt.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.requests.GalleryFollowRequestTask;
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

public class GalleryCommentsAdapter extends ArrayAdapter<Object>
{
	/**
	 * Header object rendered at position 0; assigning it directly skips the list refresh that
	 * setHeaderJSON performs.
	 */
	public JSONObject mHeaderJSON;
	/**
	 * Comment objects, one per row after the header; the array is kept by reference, not copied.
	 */
	public JSONArray  mResultJSON;
	
	private float thumbMaxWidth;
	private float thumbMaxHeight;
	
	private GalleryCommentsView mActivity;
	
	private ProgressDialog requestProgress;
	
	public GalleryCommentsAdapter(GalleryCommentsView activity)
	{
		// Resource id 0 because getView inflates its own layouts; the base adapter's own item list
		// stays empty, which is why getCount and getItem are overridden.
		super(activity, 0);
		
		mActivity = activity;
		// 131dp by 80dp converted to pixels for this screen's density.
		thumbMaxWidth  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 131.0f, mActivity.getResources().getDisplayMetrics());
		thumbMaxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f , mActivity.getResources().getDisplayMetrics());
	}
	
	public void setHeaderJSON(JSONObject headerJSON)
	{	
		mHeaderJSON = headerJSON;
		notifyDataSetChanged();
	}
	
	public void setJSONAndPopulate(JSONArray resultJSON)
	{			
		mResultJSON = resultJSON;
	
		notifyDataSetChanged();
	}
		
	/**
	 * Together with isEnabled, no row, header included, reacts to list item taps; the avatar still
	 * responds because its listener sits on the image view itself.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}
	
	@Override
	public Object getItem(int position)
	{
		// Position 0 returns the header; any other position n returns array index n-1, so position
		// 1 gives the first comment. An out-of-range index raises JSONException, which is logged,
		// and null is returned.
		try
		{
			return (position == 0) ? mHeaderJSON : mResultJSON.get(position - 1);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Two view types keep recycled header rows and comment rows apart, so the holder cast in
	 * getView always matches the layout it receives.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return (position == 0) ? 0 : 1;
	}
	
	@Override
	public int getCount()
	{	
		// A header plus 3 comments gives 4 rows; a header with no comment array gives 1; with
		// neither set the list is empty. A comment array of length 0 still yields the header row.
		return (mResultJSON != null) ? mResultJSON.length() + 1 : ( (mHeaderJSON != null) ? 1 : 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject currentModel = null;
		
		if(position == 0)
		{		
			if (convertView == null)
			{
				// Inflated without a parent; the holder built below is attached as the tag so
				// later recycles skip the findViewById lookups.
				convertView		  = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.new_gallery_video_item, null);
				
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
		    	// getString throws if the key is absent, so a header without upload_id skips all
		    	// binding below.
		    	String upload_id        = positionJSON.getString("upload_id");
		    	String username         = positionJSON.getString("username");
		    	String description     	= positionJSON.getString("desc");
		    	
		    	String creation_date    = positionJSON.getString("ts_created");
		    	
		    	int likes = positionJSON.getInt("likes");
		    	int comments = positionJSON.getInt("comments");
		    	
		    	renderer.title.setText(title);
		    	
		    	// A description that is empty or only whitespace shows the placeholder text
		    	// instead.
		    	if(description.trim().length() > 0)
		    		renderer.description.setText(description);
		    	else
		    		renderer.description.setText("No description yet");
		    	
		    	try
		    	{
					// ts_created carries no milliseconds or zone, so ".000+0000" is appended to
					// match this pattern and read it as UTC. A parse failure is only logged,
					// leaving the date view's previous text.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
					
					Date uploadDatetime = df.parse(creation_date + ".000+0000");

					// Rendered relative to the current time, for example "5 minutes ago".
					String formattedDate = DateUtils.getRelativeTimeSpanString(uploadDatetime.getTime()).toString();
					
					renderer.datetime.setText(formattedDate);
		    	}
				catch (ParseException e) {e.printStackTrace();}	    	
		    	
		    	renderer.user.setText("@" + username);
		    	
		    	renderer.likes.setText(String.valueOf(likes));
		    	
		    	renderer.comments.setText(String.valueOf(comments));
		    	
		    	String thumbURL = null;
		    	boolean newStorage = positionJSON.getBoolean("new_storage");
		    	
		    	// new_storage picks the thumbnail URL template: the new one takes the upload id, the
		    	// old one the filename.
		    	if (newStorage)
		    		thumbURL = Main.REQUESTS_S3_THUMBS.replace("{upload_id}",  upload_id);
	    		else
	    			thumbURL = Main.REQUESTS_S3_THUMBS_OLD.replace("{filename}", filename);
		    	
		    	Uri imageURI = Uri.parse(thumbURL);

		    	// Clearing the bitmap stops a recycled row from showing the previous upload's
		    	// thumbnail while the new one loads.
		    	renderer.imageContainer.setImageBitmap(null);
		    	ImageLoader.getInstance().displayImage(imageURI.toString(), renderer.imageContainer, GeneralUtils.ThumbLoadingListener);
			}
			catch (JSONException je){ je.printStackTrace(); }
		}
		else
		{
			if (convertView == null)
			{
				convertView	 = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.gallerycommentsitem, null);
				
				ContentCommentsRenderer renderer = new ContentCommentsRenderer();
				
				renderer.avatarImageView   = (ImageView) convertView.findViewById(R.id.gallery_comments_avatar);
				renderer.commentTextView   = (TextView ) convertView.findViewById(R.id.gallery_comments_comment);
				renderer.usernameTextView  = (TextView ) convertView.findViewById(R.id.gallery_comments_username);
				renderer.dateTextView      = (TextView ) convertView.findViewById(R.id.gallery_comments_datetime);
				
				// The listener is attached once per inflated row; which comment it acts on comes
				// from the model tag set on each bind.
				renderer.avatarImageView.setOnClickListener(followCellClickHandler);

				convertView.setTag(renderer);
			}
					
			ContentCommentsRenderer renderer = (ContentCommentsRenderer) convertView.getTag();
			
			try
			{
				// Any JSONException from a missing key skips the rest of this row's binding and
				// leaves the recycled row's old values in place.
				currentModel = (JSONObject) getItem(position);
			
				String username         = currentModel.getString("username");
		    	String comment          = currentModel.getString("comment");
		    	String creation_date    = currentModel.getString("ts_created");

		    	//set up the click tag
				renderer.avatarImageView.setTag(currentModel);
				
		    	// The username is URL-encoded before it goes into the avatar URL template, so
		    	// spaces and reserved characters cannot break the path.
		    	Uri avatarURI = Uri.parse(Main.REQUESTS_S3_AVATAR.replace("{username}", URLEncoder.encode(username)));
		    	
		    	renderer.avatarImageView.setImageBitmap(null);
		    	ImageLoader.getInstance().displayImage(avatarURI.toString(), renderer.avatarImageView, GeneralUtils.AvatarLoadingListener);
		    
		    	
		    	renderer.usernameTextView.setText("@" + username);
				renderer.commentTextView.setText(comment);
				
				try
				{
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
					
					Date uploadDatetime = df.parse(creation_date + ".000+0000");

					String formattedDate = DateUtils.getRelativeTimeSpanString(uploadDatetime.getTime()).toString();
					
					renderer.dateTextView.setText(formattedDate);
		    	}
				catch (ParseException e) {e.printStackTrace();}	
			}
			catch (JSONException je){ je.printStackTrace(); }
		}
		
		return convertView;
	}
	
	/**
	 * Holder for a comment row's views, stored as the row view's tag.
	 */
	private class ContentCommentsRenderer
	{
		public ImageView avatarImageView;
		public TextView  commentTextView;
		public TextView  usernameTextView;
		public TextView  dateTextView;
	}
	
	/**
	 * Holder for the header card's views, stored as the header row's tag.
	 */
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
	
	/**
	 * Opens the profile of the comment whose JSON model is stored on the tapped avatar; a view
	 * with no tag is ignored.
	 */
	private View.OnClickListener followCellClickHandler = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{			
			JSONObject model = (JSONObject) v.getTag();
			
			if (model != null)
			{
				try
				{
					String username = model.getString("username");
					
					Intent profileIntent = new Intent(mActivity, GalleryProfileView.class);
					profileIntent.putExtra("profileUser", username);
					profileIntent.putExtra("standalone", true);

					// The static profile adapter is cleared first, so the new profile screen does
					// not find the previously shown profile's adapter still set.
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
	};
	
	/**
	 * Callbacks for a follow request: both dismiss any progress dialog and unlock screen
	 * orientation, and a failure also tells the user what happened.
	 */
	private GalleryFollowRequestTask.GalleryFollowRequestListener followListener = new GalleryFollowRequestTask.GalleryFollowRequestListener()
	{	
		@Override
		public void onGalleryFollowResult(JSONObject resultJSON)
		{
			if (requestProgress != null)
			{
				if (requestProgress.isShowing())
				{
					requestProgress.dismiss();
					requestProgress = null;
				}
			}
			
			OrientationUtils.unlockScreen(mActivity);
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
			
			// A 401 status brings up the login dialog; every other failure code shows a generic
			// toast.
			if(errorCode == 401)
				NetworkUtils.createLoginDialog(mActivity, true);
			else
				Toast.makeText(mActivity, "An error ocurred, please try again later", Toast.LENGTH_LONG).show();
				
			OrientationUtils.unlockScreen(mActivity);
		}
	};
}
