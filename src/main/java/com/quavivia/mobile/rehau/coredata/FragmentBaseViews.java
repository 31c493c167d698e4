/*
 * Holds view references: whatsHotView is static and shared, while prizesView belongs to each
 * instance.
 */
package com.quavivia.mobile.rehau.coredata;

import android.view.View;

public class FragmentBaseViews {

	public static View whatsHotView = null;
	public View prizesView = null;
	

}
