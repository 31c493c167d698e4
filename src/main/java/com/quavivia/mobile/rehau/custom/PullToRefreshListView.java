/*
 * Turns a downward drag at the top of the list into a header pull, moving the header by its top
 * padding: minus its height hides it, and zero shows it whole. onTouchEvent drives mRefreshState
 * through setHeaderState, prepareForRefresh and resetHeader, while mPullStartY and mPulled carry
 * one gesture from down to up. While the state is REFRESHING, moves go to normal scrolling until
 * the owner calls onRefreshComplete.
 */
package com.quavivia.mobile.rehau.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;

/**
 * A ListView with a refresh header at position 0, so list positions run one ahead of the adapter.
 * The header is hidden until the list, scrolled to its top, is pulled down. Pulling it fully into
 * view and letting go shows "Loading..." and calls the OnRefreshListener; the owner hides the
 * header again with onRefreshComplete when its fetch is done.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Values of mRefreshState; PULL_TO_REFRESH doubles as the idle state after a reset.
	 */
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private static final String pullText = "Pull down to refresh...";
	private static final String releaseText = "Release to refresh...";
	private static final String refreshingText = "Loading...";

	/**
	 * Interface definition for a callback to be invoked when the list should be refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list should be refreshed.
		 */
		public void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;

	private LinearLayout mRefreshView;
	private TextView mRefreshViewText;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;

	private int mRefreshState;
	/**
	 * Natural header height, measured once; the top padding runs from -mRefreshViewHeight when
	 * hidden to above 0 when pulled past full view.
	 */
	private int mRefreshViewHeight;

	/**
	 * Where the current pull started, and whether this touch has pulled the header.
	 */
	private float mPullStartY;
	private boolean mPulled;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);

		mRefreshView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);

		// The header is not selectable, so it never reaches the item click listeners.
		addHeaderView(mRefreshView, null, false);

		// UNSPECIFIED specs let the header report its natural height before any layout pass.
		mRefreshView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();

		resetHeader();
	}

	/**
	 * Register a callback to be invoked when this list should be refreshed.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Shows the text under the header's message; null hides it.
	 */
	public void setLastUpdated(String lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the list to a normal state after a refresh.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/**
	 * Resets the list to a normal state after a refresh, showing lastUpdated under the message.
	 */
	public void onRefreshComplete(String lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float y = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mPullStartY = y;
			// A new touch has not pulled yet; mPullStartY is moved along while the list is not at
			// its top.
			mPulled = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mRefreshState != REFRESHING) {
				if (isAtTop()) {
					// half the finger's travel, so the header follows with some resistance
					int pulled = (int) ((y - mPullStartY) / 2);
					// Example: header height 100 and a finger 150 px below the start give pulled
					// 75, padding -25 and the pull text; at 260 px, pulled 130 gives padding 30
					// and the release text.
					if (pulled > 0) {
						mPulled = true;
						mRefreshView.setPadding(mRefreshView.getPaddingLeft(), pulled - mRefreshViewHeight,
								mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
						setHeaderState(pulled > mRefreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						// Consuming the move keeps the list from scrolling while the header is
						// dragged.
						return true;
					} else if (mPulled) {
						resetHeader();
					}
				} else {
					// the pull only starts once the top of the list is reached
					mPullStartY = y;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulled) {
				mPulled = false;

				// Only a real lift in RELEASE_TO_REFRESH starts a refresh. prepareForRefresh runs
				// before the listener, so a listener that calls onRefreshComplete at once still
				// leaves the header hidden.
				if (mRefreshState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					prepareForRefresh();
					onRefresh();
				} else if (mRefreshState != REFRESHING) {
					resetHeader();
				}

				// the pull is no tap on a row
				MotionEvent cancel = MotionEvent.obtain(event);
				// The copy reaches the list as ACTION_CANCEL, so it drops the pressed row and any
				// pending click; recycle hands the obtained event back.
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * True while position 0, the header, is the first visible row and its top is not above the
	 * edge; an empty list counts as at top.
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void setHeaderState(int state) {
		mRefreshState = state;
		if (state == RELEASE_TO_REFRESH) {
			mRefreshViewText.setText(releaseText);
		} else {
			mRefreshViewText.setText(pullText);
		}
	}

	/**
	 * Shows the whole header with the progress spinner while the owner refreshes.
	 */
	private void prepareForRefresh() {
		mRefreshState = REFRESHING;
		// Padding 0 shows the header at exactly its height, however far it had been pulled.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), 0,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(refreshingText);
	}

	private void onRefresh() {
		// With no listener the header stays on Loading until onRefreshComplete is called.
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * Hides the header above the list again.
	 */
	private void resetHeader() {
		mRefreshState = PULL_TO_REFRESH;
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), -mRefreshViewHeight,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewText.setText(pullText);
	}

}
