/*
 * Gives the postal form's state drop-down the plain string-list rows of ActionBarDropDownAdapter,
 * with no behaviour of its own.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;

/*
*
* Adapter for the state drop down of the postal form: a plain list of the given states
*
* */
public class StateDropDownAdapter extends ActionBarDropDownAdapter {

    public StateDropDownAdapter(Context context, String[] stateItem){
        super(context, stateItem);
    }
}
