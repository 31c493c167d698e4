/*
 * Full-screen translucent dialog with a spinning image and a message from a string resource. The
 * constructor builds the view, styles the text, starts the rotation and stretches the window to
 * fill the screen. start restarts the animation and shows the dialog.
 */
package com.quavivia.mobile.rehau.coredata;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

public class ScreenDialog extends Dialog {

	private AnimationDrawable frameAnimation;
	private ImageView image;



	public ScreenDialog(Context context, int messageCode) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		setContentView(R.layout.page_progress);
			
		setCancelable(false);
		TextView text = (TextView) findViewById(R.id.message);
		text.setText(context.getResources().getString(messageCode));
		// MainLayout's static context is set to the application context before setAllTypeface
		// styles the message view.
		MainLayout.context = context.getApplicationContext();
		MainLayout.setAllTypeface(text);

		image = (ImageView) findViewById(R.id.progress);
		image.setImageResource(R.drawable.spinner);

		startAnimation();
		
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
				// Copies the current window attributes first, so that only width and height
				// change.
				layoutParams.copyFrom(getWindow().getAttributes());

				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				getWindow().setAttributes(layoutParams);
	}

	public void startAnimation() {

		Animation myAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.spinner_progress);
		image.startAnimation(myAnimation);
	}

	/**
	 * A fresh animation is loaded on each call, so a dialog shown again spins from the start.
	 */
	public void start() {

		sLog.w("spinner", "start");
		// A spinner is shown until the contents are all loaded

		startAnimation();

		show();

	}
}
