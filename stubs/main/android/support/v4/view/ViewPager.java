// Stand-in for android.support.v4.view.ViewPager (support library, served only as an AAR): a ViewGroup that shows
// its adapter's current page full size, turns pages by setCurrentItem or a horizontal swipe that no page content
// scrolls (canScroll), and tells its listeners the selected page. No scroll animation.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private final List<OnPageChangeListener> listeners = new ArrayList<>();
	private final int touchSlop;
	private PagerAdapter adapter;
	private int currentItem;
	private Object currentPage;
	private float downX, downY;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null && currentPage != null)
			this.adapter.destroyItem(this, currentItem, currentPage);
		this.adapter = adapter;
		currentItem = 0;
		currentPage = adapter != null && adapter.getCount() > 0 ? adapter.instantiateItem(this, 0) : null;
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		listeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		if (item == currentItem && currentPage != null)
			return;
		if (currentPage != null)
			adapter.destroyItem(this, currentItem, currentPage);
		currentItem = item;
		// Only the current page is instantiated here, unlike the library ViewPager, which also
		// keeps neighbouring pages alive (offscreen page limit, 1 by default).
		currentPage = adapter.instantiateItem(this, item);
		// Only onPageSelected is ever called in this stub; the library ViewPager also reports
		// onPageScrolled and onPageScrollStateChanged while a page moves.
		for (OnPageChangeListener l : new ArrayList<>(listeners))
			l.onPageSelected(item);
	}

	/** Whether v, or a view inside it under (x, y), can scroll horizontally by -dx; checkV says whether v itself counts. */
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				int cx = x + v.getScrollX() - child.getLeft(), cy = y + v.getScrollY() - child.getTop();
				if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
						&& canScroll(child, true, dx, cx, cy))
					return true;
			}
		}
		return checkV && v.canScrollHorizontally(-dx);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return false;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > touchSlop) {
			// Lifting past the slop turns the page with no velocity taken into account, unlike the
			// library ViewPager, which also weighs fling velocity.
			setCurrentItem(currentItem + (ev.getX() < downX ? 1 : -1));
		}
		return true;
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
				&& !canScroll(this, false, (int) dx, (int) downX, (int) downY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}
}
