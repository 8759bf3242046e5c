/*
 * Shows the FAQ screen: onCreate inflates the faqview layout and fills its text view with the
 * faq_text string parsed as HTML, so tags in the string become formatting.
 */
package com.ui.LapseIt;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.ui.LapseItPro.R;

/**
 * The frequently asked questions, from the faq_text string.
 */
public class FaqView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faqview);
		TextView faqText = (TextView) findViewById(R.id.faq_text);
		faqText.setText(Html.fromHtml(getString(R.string.faq_text)));
	}
}
