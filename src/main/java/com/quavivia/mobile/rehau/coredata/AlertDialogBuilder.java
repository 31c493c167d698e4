/*
 * Wraps AlertDialog.Builder so every dialog it builds uses the application font from assets, plus
 * fixed colors, bold weights and pixel sizes from resources. Both constructors go through
 * runBuilder, which stores the context and loads the typeface once. Each setter then turns its
 * text into a SpannableString, or for the message an inflated TextView, and hands it to the parent
 * builder. The Integer overloads look up a string resource and pass it on to the String overloads.
 * The styled setters return void, so they cannot be chained.
 */
package com.quavivia.mobile.rehau.coredata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;

/**
 * AlertDialog builder to enforce the standard color, size and font usage.
 * extends AlertDialog.Builder
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
	private String LOG = "AlertDialogBuilder";

	private Context context;
	/**
	 * Stays null when the font asset fails to load; TextView.setTypeface(null) then falls back to
	 * the default font.
	 */
	private Typeface typeface = null;

	public AlertDialogBuilder(Context context) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);
		runBuilder(context);
	}

	public AlertDialogBuilder(Context context, int theme) {
		super(context, theme);
		runBuilder(context);
	}

	/**
	 * Stores the context that every setter later uses for resources and inflation, then loads the
	 * font. It also makes the dialog non-cancelable, so the back key can't dismiss it unless the
	 * caller calls setCancelable(true) afterwards.
	 */
	private void runBuilder(Context context) {
		this.context = context;
		try {
			typeface = Typeface
					.createFromAsset(context.getAssets(),
							Constants.Application_Font_Name);
		} catch (Exception e) {
			sLog.w(LOG, "can't get asset, error:" + e.toString());
		}
		setCancelable(false);
	}

	@Override
	public AlertDialog.Builder setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		return this;
	}

	/**
	 * Unboxes the resource id, so a null Integer throws. A plain int argument matches the
	 * inherited setMessage(int) instead, because Java prefers overloads that need no boxing, and
	 * that path skips the styled view.
	 */
	public void setMessage(Integer message) {
		setMessage(context.getResources().getString(message));
	}

	public void setMessage(String message) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The message is shown as a custom view rather than as builder message text, so the font
		// can be set on it. Calling this again replaces the earlier view.
		View layout = inflater.inflate(R.layout.dialog_text_view, null);

		TextView textView = (TextView) layout.findViewById(R.id.textView);
		textView.setText(message);
		textView.setTypeface(typeface);

		super.setView(layout);
	}

	public void setTitle(Integer title) {
		setTitle(context.getResources().getString(title));
	}

	/**
	 * Every span covers the whole string, from 0 to its length. A seven-character title carries
	 * its color, bold, size and font spans over 0..7 alike, and the size is a dimension resource
	 * already in pixels.
	 */
	public void setTitle(String title) {
		SpannableString titleString = new SpannableString(title);
		titleString.setSpan(new ForegroundColorSpan(context.getResources()
				.getColor(R.color.rehauRed)), 0,
				titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleString.setSpan(new StyleSpan(Typeface.BOLD), 0,
				titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleString.setSpan(new AbsoluteSizeSpan(context.getResources()
				.getDimensionPixelSize(R.dimen.alertDialogTitleText)), 0,
				titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleString.setSpan(typeface, 0, titleString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		super.setTitle(titleString);
	}

	/**
	 * The same overload rule as setMessage applies: pass an Integer, not an int literal, to reach
	 * this styled version.
	 */
	public void setPositiveButton(Integer message,
			DialogInterface.OnClickListener listener) {
		setPositiveButton(context.getResources().getString(message),
				listener);
	}

	/**
	 * Positive buttons use the title color and the button text size, but get no bold span.
	 */
	public void setPositiveButton(String message,
			DialogInterface.OnClickListener listener) {
		SpannableString messageString = new SpannableString(message);
		messageString.setSpan(new ForegroundColorSpan(context.getResources()
				.getColor(R.color.rehauRed)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(new AbsoluteSizeSpan(context.getResources()
				.getDimensionPixelSize(R.dimen.alertDialogButtonText)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(typeface, 0, messageString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		super.setPositiveButton(messageString, listener);
	}

	public void setNegativeButton(Integer message,
			DialogInterface.OnClickListener listener) {
		setNegativeButton(context.getResources().getString(message),
				listener);
	}

	/**
	 * Negative buttons get the grey font color and an explicit normal style. This sets them apart
	 * from positive and neutral buttons, which use the title color.
	 */
	public void setNegativeButton(String message,
			DialogInterface.OnClickListener listener) {
		SpannableString messageString = new SpannableString(message);
		messageString.setSpan(new ForegroundColorSpan(context.getResources()
				.getColor(R.color.rehauFontGrey)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(new StyleSpan(Typeface.NORMAL), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(new AbsoluteSizeSpan(context.getResources()
				.getDimensionPixelSize(R.dimen.alertDialogButtonText)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(typeface, 0, messageString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		super.setNegativeButton(messageString, listener);
	}

	public void setNeutralButton(Integer message,
			DialogInterface.OnClickListener listener) {
		setNeutralButton(context.getResources().getString(message),
				listener);
	}

	/**
	 * Neutral buttons are styled like the title, with its color and bold, but at the button text
	 * size.
	 */
	public void setNeutralButton(String message,
			DialogInterface.OnClickListener listener) {
		SpannableString messageString = new SpannableString(message);
		messageString.setSpan(new ForegroundColorSpan(context.getResources()
				.getColor(R.color.rehauRed)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(new StyleSpan(Typeface.BOLD), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(new AbsoluteSizeSpan(context.getResources()
				.getDimensionPixelSize(R.dimen.alertDialogButtonText)), 0,
				messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageString.setSpan(typeface, 0, messageString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		super.setNeutralButton(messageString, listener);
	}
}
