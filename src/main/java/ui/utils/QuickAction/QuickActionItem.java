package ui.utils.QuickAction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickActionPopup: icon, label, click listener and the tag set on its view.
 * An item without a listener is shown as a plain, disabled label.
 */
public class QuickActionItem {
	public Drawable icon;
	public String title;
	public View.OnClickListener listener;
	public Object tag;

	public QuickActionItem(Drawable icon, String title, View.OnClickListener listener, Object tag) {
		this.icon = icon;
		this.title = title;
		this.listener = listener;
		this.tag = tag;
	}
}
