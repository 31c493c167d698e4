/*
 * Shows one prize draw taken from the "prizeDraw" parcel argument: its title, a date line built
 * from a template string, and an image read from local storage. The view is filled once in
 * onCreateView, and the typeface is applied last, after all texts are set.
 */
package com.quavivia.mobile.rehau.detail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.PrizeDraw;
import com.quavivia.mobile.rehau.datatypes.PrizeDrawParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.io.FileInputStream;

public class PrizeItemFragment extends Fragment {
	private PrizeDraw prizeDraw;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// Inflated with a null root, so the layout's root layout parameters are not applied.
    	View v = inflater.inflate(R.layout.fragment_prize, null, false);
  		
  		// get shared object fragment values
  		PrizeDrawParcel prizeDrawParcel  = getArguments().getParcelable("prizeDraw");
  		prizeDraw = prizeDrawParcel.getPrizeDraw();


  		TextView prizeTitle = (TextView) v.findViewById(R.id.prizeName);
  		prizeTitle.setText(prizeDraw.getPrizeDrawTitle());
  		
  		TextView prizeCalender = (TextView) v.findViewById(R.id.prizeDrawCalenderText);
  		String drawDate = getString(R.string.prizeDrawsSubHeader);
  		
        sLog.w("test","prizeDraw " + prizeDraw.toString());

  		// Every "#" in the template is replaced with the draw date from the parcel.
  		drawDate = drawDate.replace("#", prizeDraw.getDateOfDraw());
  		prizeCalender.setText(drawDate);
  		
  		
  		ImageView prizeImage = (ImageView) v.findViewById(R.id.prizeImage);
  		
  		// The path is IMAGE_PATH plus the draw's image name; if reading fails the error is logged
  		// and the image view keeps its layout content. FIT_XY stretches the image to fill both
  		// sides.
  		String checkFile = Constants.IMAGE_PATH + prizeDraw.getPrizeDrawImage();
  		try{
  			FileInputStream is = new FileInputStream(checkFile);
  			Drawable drawable = Drawable.createFromStream(is, null);
  			prizeImage.setImageDrawable(drawable);
  			prizeImage.setScaleType(ImageView.ScaleType.FIT_XY);
  		}catch(Exception ex){
  			sLog.w("test","customList.getView="+ex.toString());
  		}
  		
  	   	
  		MainLayout.setAllTypeface(v);
    	
		return v;
	}
	
}
