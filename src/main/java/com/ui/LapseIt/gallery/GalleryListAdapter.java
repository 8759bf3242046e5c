/*
 * Shows a list of uploaded gallery videos, taking each row from a shared static JSONArray instead
 * of the ArrayAdapter's own item storage. getInstance(Context) returns the single adapter and
 * records the context used to inflate rows, while setJSONAndPopulate swaps in new results and
 * refreshes the list. getView reuses row views through a holder kept in the view tag. It fills the
 * text fields from the JSON item, shows the creation time as a relative span, and loads a
 * thumbnail whose URL template depends on a storage flag.
 */
package com.ui.LapseIt.gallery;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseIt.Main;
import com.ui.LapseItPro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.GeneralUtils;

public class GalleryListAdapter extends ArrayAdapter<Object>{

	/**
	 * Set on every getInstance(Context) call and used by getView for inflation, so rows are built
	 * with the most recent caller's context.
	 */
	private static Context mContext = null;
	private static GalleryListAdapter INSTANCE = null;
	
	public static JSONArray mResultJSON = null;
	
	/**
	 * Cleared whenever new results are bound through setJSONAndPopulate.
	 */
	public static boolean hasChanged = false;
	
	public static GalleryListAdapter getInstance(){
		return INSTANCE;
	}
	
	/**
	 * When an array is already held, it is bound again through setJSONAndPopulate, which notifies
	 * the list. Otherwise an empty array is created, so getCount returns zero.
	 */
	public static GalleryListAdapter getInstance(Context c){
		
        mContext = c;

		if(GalleryListAdapter.INSTANCE==null){
	        GalleryListAdapter.INSTANCE=new GalleryListAdapter(mContext);
		}

		if(mResultJSON==null)
			mResultJSON = new JSONArray();
		else{
			GalleryListAdapter.INSTANCE.setJSONAndPopulate(mResultJSON);
		}
		
		
		return GalleryListAdapter.INSTANCE;		
	}
	
	private GalleryListAdapter(Context context) {
		super(context,0);
	}
	
	 public void setJSONAndPopulate(JSONArray result) {
		 mResultJSON = result;
		 hasChanged = false;
		 // Makes the ListView query getCount and getView again against the newly assigned array.
		 this.notifyDataSetChanged();
     }
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		
		ContentRenderer contentRenderer = null;
		
		if (convertView==null){
			convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.new_gallery_video_item, null);
			contentRenderer = new ContentRenderer(); 
			contentRenderer.imageContainer = (ImageView) convertView.findViewById(R.id.gallerycustomitem_image);
			contentRenderer.title = (TextView) convertView.findViewById(R.id.gallerycustomitem_title);
			contentRenderer.description = (TextView) convertView.findViewById(R.id.gallerycustomitem_desc);
			contentRenderer.user = (TextView) convertView.findViewById(R.id.gallerycustomitem_user);
			contentRenderer.datetime = (TextView) convertView.findViewById(R.id.gallerycustomitem_datetime);
			contentRenderer.likes = (TextView) convertView.findViewById(R.id.gallerycustomitem_likes);
			contentRenderer.comments = (TextView) convertView.findViewById(R.id.gallerycustomitem_comments);
			convertView.setTag(contentRenderer);
		}

		// Fetches the holder for both freshly inflated and recycled rows.
		contentRenderer = (ContentRenderer)convertView.getTag();
		
		JSONObject json_item;
		try {
			// A missing key or wrong type throws JSONException and skips every later field, so a
			// recycled row can keep text from its previous item.
			json_item = mResultJSON.getJSONObject(position);
			String title = json_item.getString("title");
			String filename = json_item.getString("filename");
			String upload_id = json_item.getString("upload_id");
			String username = json_item.getString("username");
			String description = json_item.getString("desc");
			String creation_date = json_item.getString("ts_created");
			int likes = json_item.getInt("likes");
			int comments = json_item.getInt("comments");
			
			contentRenderer.title.setText(title);
			if(description.trim().length()>0)
				contentRenderer.description.setText(description);
			else
				contentRenderer.description.setText("No description yet");
			
			SimpleDateFormat df;
			try {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
				
				// creation timestamp is treated as UTC
				Date d = df.parse(creation_date+".000+0000");
				// Produces text relative to the current time, such as "5 minutes ago".
				String timeAgo = DateUtils.getRelativeTimeSpanString(d.getTime()).toString();
				
				contentRenderer.datetime.setText(timeAgo);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}			
			
			contentRenderer.user.setText("@"+username);
			contentRenderer.likes.setText(String.valueOf(likes));
			contentRenderer.comments.setText(String.valueOf(comments));
			
            boolean new_storage = json_item.getBoolean("new_storage");

            String filebase;
            // The flag picks both the template and the substituted key: upload_id for new storage,
            // filename otherwise.
            if(new_storage)
                filebase = Main.REQUESTS_S3_THUMBS.replace("{upload_id}", upload_id);
            else
                filebase = Main.REQUESTS_S3_THUMBS_OLD.replace("{filename}", filename);

            Uri uri = Uri.parse(filebase);
		
            // Keeps a recycled row from showing the previous item's thumbnail while the new one
            // loads.
            contentRenderer.imageContainer.setImageBitmap(null);

			//UNIVERSAL IMAGE LOADER			 
			 ImageLoader.getInstance().displayImage(uri.toString(), contentRenderer.imageContainer, GeneralUtils.ThumbLoadingListener);
						
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		 return convertView;
	 }
	
	 /**
	  * Holds the row's child views so findViewById runs only once per inflated row.
	  */
	 private class ContentRenderer{
		 ImageView imageContainer;
		 TextView title;
		 TextView description;
		 TextView user;
		 TextView datetime;
		 TextView likes;
		 TextView comments;
	 }
	 
	 /**
	  * An out-of-range position logs the JSONException and returns null.
	  */
	 public Object getItem(int position) {
		 Object rtrn = null;
		 try {
				rtrn = mResultJSON.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 return rtrn;
	 }
	
	 /**
	  * Reads the length of the static array, so mResultJSON must already be set, as
	  * getInstance(Context) ensures.
	  */
	 public int getCount() {
		return mResultJSON.length();
	 }
}
