package com.ui.LapseIt.list;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseItPro.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Projects of the provider as groups, and the rendered videos of each project (its
 * "renderedinfo" JSON array) as children.
 */
public class ListTreeAdapter extends CursorTreeAdapter {
	/** Bundle key of the group position in the extras given to ListQuickAction. */
	public static final String GROUP_POSITION = "group_position";

	static final String[] CHILD_COLUMNS = {"_id", "filename", "filepath", "timestamp", "thumb"};

	private LayoutInflater mInflater;
	private DateFormat mDateFormat;

	public ListTreeAdapter(Context context, Cursor cursor) {
		// Requeries when the provider notifies a change of the projects.
		super(cursor, context, true);
		mInflater = LayoutInflater.from(context);
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		MatrixCursor children = new MatrixCursor(CHILD_COLUMNS);
		JSONArray rendered = parseArray(groupCursor.getString(groupCursor.getColumnIndex("renderedinfo")));
		for (int i = 0; i < rendered.length(); i++) {
			JSONObject video = rendered.optJSONObject(i);
			if (video != null) {
				children.addRow(new Object[] {i, video.optString("filename"), video.optString("filepath"),
						video.optLong("timestamp"), video.optString("thumb")});
			}
		}
		return children;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_group_item, parent, false);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		((TextView) view.findViewById(R.id.list_group_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.list_group_date)).setText(mDateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp")))));

		JSONArray frames = parseArray(cursor.getString(cursor.getColumnIndex("framesinfo")));
		((TextView) view.findViewById(R.id.list_group_frames)).setText(context.getString(R.string.list_frames, frames.length()));

		ImageView thumb = (ImageView) view.findViewById(R.id.list_group_thumb);
		JSONObject firstFrame = frames.optJSONObject(0);
		if (firstFrame != null && firstFrame.optString("filepath").length() > 0) {
			ImageLoader.getInstance().displayImage("file://" + firstFrame.optString("filepath"), thumb);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(thumb);
			thumb.setImageDrawable(null);
		}
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_child_item, parent, false);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		((TextView) view.findViewById(R.id.list_child_name)).setText(cursor.getString(cursor.getColumnIndex("filename")));
		((TextView) view.findViewById(R.id.list_child_date)).setText(mDateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp")))));

		ImageView thumb = (ImageView) view.findViewById(R.id.list_child_thumb);
		String thumbPath = cursor.getString(cursor.getColumnIndex("thumb"));
		if (thumbPath != null && thumbPath.length() > 0) {
			ImageLoader.getInstance().displayImage("file://" + thumbPath, thumb);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(thumb);
			thumb.setImageDrawable(null);
		}
	}

	/**
	 * A column that is empty or not a JSON array counts as no entries.
	 */
	static JSONArray parseArray(String column) {
		if (column != null) {
			try {
				return new JSONArray(column);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONArray();
	}
}
