/*
 * Shows what the full version adds, a buy button that opens the store listing, and promo text on
 * promo days. onCreate renders once from PromoDayRequestTask's static state, then starts the
 * request; the task calls onPromoDayResult back to render again with the fresh answer. Each render
 * either hides the promo view or fills it with the promo message and any codes.
 */
package com.ui.LapseIt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ui.LapseItPro.R;

import org.json.JSONArray;

import ui.utils.PromoDayRequestTask;

/**
 * What the full version adds, with a buy button, and the promotional codes on a promo day.
 */
public class ProVersionView extends Activity implements PromoDayRequestTask.PromoDayRequestListener {

	private TextView promoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proversionview);

		TextView featuresText = (TextView) findViewById(R.id.proversion_features);
		featuresText.setText(Html.fromHtml(getString(R.string.proversion_features)));
		promoText = (TextView) findViewById(R.id.proversion_promo);

		Button buyButton = (Button) findViewById(R.id.proversion_buy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStoreListing();
			}
		});

		// Shows what is already known (a hardcoded promo day or an earlier answer) until the
		// server answers.
		onPromoDayResult();
		new PromoDayRequestTask(this).execute();
	}

	@Override
	public void onPromoDayResult() {
		// A finishing screen or a day that is not a promo day both hide the view and return before
		// any text is built.
		if (isFinishing() || !PromoDayRequestTask.getIsPromoDay()) {
			promoText.setVisibility(View.GONE);
			return;
		}
		JSONArray codes = PromoDayRequestTask.getPromoCodes();
		StringBuilder codeList = new StringBuilder();
		// Null codes give an empty list; codes ["A","B"] build "<b>A</b>, <b>B</b>", with the
		// separator added only before the second and later codes.
		for (int c = 0; codes != null && c < codes.length(); c++) {
			if (codeList.length() > 0)
				codeList.append(", ");
			codeList.append("<b>").append(codes.optString(c)).append("</b>");
		}
		String message = getString(R.string.proversion_promo);
		// The codes line is added only when at least one code exists, with XXX in
		// proversion_promo_codes replaced by the list.
		if (codeList.length() > 0)
			message += "<br/>" + getString(R.string.proversion_promo_codes).replace("XXX", codeList);
		promoText.setText(Html.fromHtml(message));
		promoText.setVisibility(View.VISIBLE);
	}

	/**
	 * The store app link is tried first, the web listing when no app handles it.
	 */
	private void openStoreListing() {
		// Each branch first tries the store app's own URI scheme and, if starting that intent
		// throws, falls back to the https web listing.
		if (Main.forAmazon()) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.ui.LapseItPro")));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ui.LapseItPro")));
			}
		}
		else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ui.LapseItPro")));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ui.LapseItPro")));
			}
		}
	}
}
