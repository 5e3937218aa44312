/*
 * Keeps a pixel scroll offset, mScrollX. On every layout or scroll it moves all current children
 * into per-type pools and asks the adapter only for the items that overlap the visible width. The
 * gesture detector turns drags into scrollToX calls and flings into an OverScroller, which
 * mFlingStep advances once per animation frame. Item 0 is measured once to give the width used for
 * every item; setting a new adapter resets that width.
 */
package com.calretro.busquerysystem.image;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A list laid out sideways: item i sits at i times the child width (all items are as wide as the
 * first), scrolled by dragging or flinging. A tap on an item calls the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter mAdapter;
	/**
	 * Offset of the content's left edge in pixels, clamped to 0..getMaxScrollX() whenever children
	 * are laid out.
	 */
	int mScrollX = 0;
	int mChildWidth = 0;
	/**
	 * Index asked for before the item width was known; -1 when none is waiting.
	 */
	int mPendingIndex = -1;
	int mSelected = INVALID_POSITION;
	/**
	 * Adapter position of child 0; child i shows position mFirstPosition + i.
	 */
	int mFirstPosition = 0;
	OverScroller mScroller;
	GestureDetector mGesture;
	/**
	 * Detached views for reuse, one list per adapter view type, indexed by that type.
	 */
	ArrayList<ArrayList<View>> mRecycled = new ArrayList<ArrayList<View>>();

	DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// The old data is gone, so scrolling restarts at the first item.
			mScrollX = 0;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running fling so the finger takes over.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous position minus the current one, so dragging left gives
				// a positive value and moves the content forward.
				scrollToX(mScrollX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward swipe, which has negative velocity, must
				// increase the offset. The fling is bounded to 0..getMaxScrollX.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				postOnAnimation(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			// Each frame takes the scroller's current position and reposts itself until the fling
			// ends.
			if (mScroller.computeScrollOffset()) {
				scrollToX(mScroller.getCurrX());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// The width is cleared so the next layout measures the new adapter's first item, and the
		// pools are cleared because the old adapter's view types no longer apply.
		mScrollX = 0;
		mChildWidth = 0;
		mRecycled.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int index = mSelected - mFirstPosition;
		return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
	}

	/**
	 * Marks the item selected; scrollToIndex brings it into view.
	 */
	@Override
	public void setSelection(int position) {
		// Only records the position; nothing scrolls or redraws here.
		mSelected = position;
	}

	/**
	 * The width of one item, 0 before the first layout.
	 */
	public int getChildWidth() {
		return mChildWidth;
	}

	/**
	 * Scrolls so that the item at index is the first one shown. Before the first layout the
	 * index waits for it.
	 */
	public void scrollToIndex(int index) {
		mScroller.forceFinished(true);
		// Without a width the offset cannot be computed, so layoutChildren applies the index once
		// item 0 has been measured.
		if (mChildWidth == 0) {
			mPendingIndex = index;
			requestLayout();
		} else {
			scrollToX(index * mChildWidth);
		}
	}

	int getMaxScrollX() {
		if (mAdapter == null)
			return 0;
		// For example, 10 items of 200px in a 720px view give 2000 - 720 = 1280.
		return Math.max(0, mAdapter.getCount() * mChildWidth - getWidth());
	}

	void scrollToX(int x) {
		mScrollX = Math.max(0, Math.min(x, getMaxScrollX()));
		layoutChildren();
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, and the gesture detector still sees every event, even ones
		// a child consumed.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		if (type >= 0 && type < mRecycled.size() && !mRecycled.get(type).isEmpty())
			convertView = mRecycled.get(type).remove(mRecycled.get(type).size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Adds the child without requesting another layout, which would repeat this pass.
		addViewInLayout(child, -1, params, true);
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		// The width is exact when the item's params give a positive width, otherwise
		// unconstrained; the height is fixed to this view's inner height.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
		return child;
	}

	void recycleChildren() {
		// Pools grow to the adapter's view type count, since obtainView only reuses types that
		// have a pool.
		while (mRecycled.size() < mAdapter.getViewTypeCount())
			mRecycled.add(new ArrayList<View>());
		for (int i = 0; i < getChildCount(); i++) {
			int type = mAdapter.getItemViewType(mFirstPosition + i);
			if (type >= 0 && type < mRecycled.size())
				mRecycled.get(type).add(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	/**
	 * Lays out the items that fall within the width at the current scroll offset.
	 */
	void layoutChildren() {
		if (mAdapter == null || getWidth() == 0)
			return;
		recycleChildren();
		int count = mAdapter.getCount();
		if (count == 0)
			return;
		// Item 0 is measured once to get the shared width and then returned to its pool. A zero
		// width stops here, which avoids dividing by zero below.
		if (mChildWidth == 0) {
			mFirstPosition = 0;
			View first = obtainView(0);
			mChildWidth = first.getMeasuredWidth();
			recycleChildren();
			if (mChildWidth == 0)
				return;
		}
		if (mPendingIndex >= 0) {
			mScrollX = mPendingIndex * mChildWidth;
			mPendingIndex = -1;
		}
		mScrollX = Math.max(0, Math.min(mScrollX, getMaxScrollX()));

		int width = getWidth();
		// For example, with mScrollX 450 and width 200, mFirstPosition is 2 and its x is 400 - 450
		// = -50, partly off the left edge.
		mFirstPosition = mScrollX / mChildWidth;
		int childTop = getPaddingTop();
		for (int position = mFirstPosition; position < count; position++) {
			int x = position * mChildWidth - mScrollX;
			// Stops at the first item that starts past the right edge.
			if (x >= width)
				break;
			View child = obtainView(position);
			child.layout(x, childTop, x + mChildWidth, childTop + child.getMeasuredHeight());
		}
	}
}
