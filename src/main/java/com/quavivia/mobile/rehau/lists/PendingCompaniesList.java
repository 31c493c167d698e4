/*
 * Shows each pending company invite as a row with the inviting company's name and a status
 * message. The invite's sender member id is compared with the user id stored in shared
 * preferences. If the user sent the invite, the row says it is waiting for the company, in green,
 * with the question mark hidden. Otherwise it says it is waiting for the user, in red, with the
 * question mark shown. Every call inflates a new row and does not reuse convertView.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.List;

public class PendingCompaniesList extends ArrayAdapter<Invite> {

	private String LOG = "PlumberCustomList";
	
	private Context context;
	private static Resources resources;
	private int rowResourceId = 0;
	private List<Invite> invites = null;
	private static Invite displayInvite;
	
	public PendingCompaniesList(Context context, int rowResourceId, List<Invite> invites) {
		super(context, rowResourceId, invites);
		
		// Cache our list item objects
        this.context = context;
        this.rowResourceId = rowResourceId;
        this.invites = invites;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// MainLayout.activity must already be set, since both the preferences and the resources
		// are read through it.
		SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
    	// If no id is stored, 0 is used, so only an invite whose sender id is 0 would count as
    	// sent by the user.
    	Integer userId = settings.getInt(Constants.userID, 0);
    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View row = inflater.inflate(rowResourceId, parent, false);
		// displayInvite is static, so it is overwritten on every call and holds only the entry for
		// the last row built.
		displayInvite = invites.get(position);
		sLog.w("listAdapter", "displayCompany= "+displayInvite.toString());
		Resources res = MainLayout.activity.getResources();
		
		ImageView questionMark = (ImageView) row.findViewById(R.id.questionMark);
		
		TextView companyName = (TextView) row.findViewById(R.id.companyName);
		companyName.setText(displayInvite.getInviteFromCompanyName());
		
		TextView acceptMessage = (TextView) row.findViewById(R.id.acceptMessage);
		
		// Comparing int values rather than Integer references keeps equal ids above the small
		// cached range from comparing unequal; the sender id must be non-null.
		if (displayInvite.getInviteFromMemberId().intValue()==userId.intValue()){
			acceptMessage.setText(res.getString(R.string.pendingCompaniesWaitingForCompany));
			acceptMessage.setTextColor(res.getColor(R.color.rehauGreen));
			questionMark.setVisibility(View.GONE);
		} else {
			acceptMessage.setText(res.getString(R.string.pendingCompaniesWaitingForYou));
			acceptMessage.setTextColor(res.getColor(R.color.rehauRed));
			questionMark.setVisibility(View.VISIBLE);
		}
		
		CoreMethods.setAllTypeface(context, row);
		return row;
	}
	
}
