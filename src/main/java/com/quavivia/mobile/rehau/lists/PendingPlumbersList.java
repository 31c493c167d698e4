/*
 * Renders each pending plumber invite as a row with a person's name, a status message and a
 * grey-tinted arrow. An inviter association type of "plumber", in any letter case, means a plumber
 * invited the user, so the row shows a red waiting-for-you message, the question mark and the
 * inviter's name. Any other type shows a green waiting-for-plumber message, no question mark and
 * the invitee's name. Each call inflates a fresh row.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.List;

public class PendingPlumbersList extends ArrayAdapter<Invite> {

	private String LOG = "PendingPlumberList";
	
	private Context context;
	private static Resources resources;
	private int rowResourceId = 0;
	private List<Invite> plumbers = null;
	private static Invite displayPlumber;
	
	public PendingPlumbersList(Context context, int rowResourceId, List<Invite> plumbers) {
		super(context, rowResourceId, plumbers);
		
		// Cache our list item objects
        this.context = context;
        this.rowResourceId = rowResourceId;
        this.plumbers = plumbers;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View row = inflater.inflate(rowResourceId, parent, false);
		
		// displayPlumber is static and shared, so it is overwritten for each row built.
		displayPlumber = plumbers.get(position);
		
		Resources res = MainLayout.activity.getResources();
		TextView plumberName = (TextView) row.findViewById(R.id.plumberName);
		
		ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
		// Multiplying by 0x000000 zeroes every pixel's RGB, and adding the grey colour then sets
		// it, so the arrow becomes solid grey while its alpha shape is kept.
		LightingColorFilter colorFilter = new LightingColorFilter(0x000000, res.getColor(R.color.rehauFontGrey));
		arrow.setColorFilter(colorFilter);
		
		TextView acceptMessage = (TextView) row.findViewById(R.id.acceptMessage);
		ImageView questionMark = (ImageView) row.findViewById(R.id.questionMark);
		
		// The association type must be non-null, or equalsIgnoreCase throws before any text is
		// set.
		if (displayPlumber.getInviteFromAssociationType().equalsIgnoreCase("plumber")){
			acceptMessage.setText(res.getString(R.string.pendingPlumberWaitingForYou));
			acceptMessage.setTextColor(res.getColor(R.color.rehauRed));
			questionMark.setVisibility(View.VISIBLE);
			plumberName.setText(displayPlumber.getInviteFromFirstName()+" "+displayPlumber.getInviteFromLastName());
		} else {
			acceptMessage.setText(res.getString(R.string.pendingPlumberWaitingForPlumber));
			acceptMessage.setTextColor(res.getColor(R.color.rehauGreen));
			questionMark.setVisibility(View.GONE);
			plumberName.setText(displayPlumber.getInviteToFirstName()+" "+displayPlumber.getInviteToLastName());	
		}
		
		
		// Typeface goes through MainLayout's static helper, so MainLayout must already be set up
		// when rows are built.
		MainLayout.setAllTypeface(row);
		
		return row;
	}
	
}
