/*
 * Adds bottom paging and a top pull-to-refresh to ListView. isLoading and isLoadFull set the
 * footer text and decide when onLoad may run. state tracks the pull through NONE, PULL, RELEASE
 * and REFRESHING. A pull raises the top padding and draws the hint in the gap; releasing past
 * headerHeight calls onRefresh and keeps the gap until onRefreshComplete or onLoadComplete. A load
 * and a refresh never start while the other is running.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView 带上拉加载更多(底部footer)和下拉刷新.
 * 下拉刷新不用header view: 拉出的区域是顶部padding, 提示文字画在里面, 所以item位置不变.
 * setResultSize(n): n < pageSize 表示数据已全部加载, 不再触发onLoad.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener
{
	public interface OnLoadListener
	{
		void onLoad();
	}

	public interface OnRefreshListener
	{
		void onRefresh();
	}

	// 下拉状态
	private static final int NONE = 0;
	/**
	 * PULL means the gap is shorter than headerHeight, and RELEASE means it has reached
	 * headerHeight.
	 */
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private OnLoadListener onLoadListener;
	private OnRefreshListener onRefreshListener;

	private TextView footer;
	private boolean loadEnable = true;
	private boolean refreshEnable = true;
	private boolean isLoading = false;
	/**
	 * Set only by setResultSize. While it is true, onLoad is no longer called.
	 */
	private boolean isLoadFull = false;
	private int pageSize = 10;

	private int state = NONE;
	/**
	 * Whether the current gesture may pull, because the list was at its top.
	 */
	private boolean isRecord = false;
	private float startY;
	/**
	 * The layout's own top padding, put back by resetHeader.
	 */
	private int baseTop;
	/**
	 * 50dp: the pull needed to reach RELEASE, and the gap kept while refreshing.
	 */
	private int headerHeight;
	private int touchSlop;
	private Paint hintPaint;

	public MyListView(Context context)
	{
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (50 * density);
		// Read here before any pull has changed the padding.
		baseTop = getPaddingTop();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
		footer.setTextColor(Color.GRAY);
		// The footer can't be selected and carries no data.
		addFooterView(footer, null, false);
		updateFooter();

		hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hintPaint.setColor(Color.GRAY);
		hintPaint.setTextAlign(Paint.Align.CENTER);
		// scaledDensity, so the hint follows the user's font size.
		hintPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);

		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener)
	{
		onLoadListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		onRefreshListener = listener;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	/**
	 * 本次取到的条数; 小于pageSize说明没有更多了.
	 */
	public void setResultSize(int resultSize)
	{
		// With pageSize 10, a result of 7 (or 0) marks the data as complete, while 10 allows
		// another load.
		isLoadFull = resultSize < pageSize;
		updateFooter();
	}

	public void setLoadEnable(boolean enable)
	{
		loadEnable = enable;
		if (enable)
		{
			// Prevents adding the footer a second time.
			if (getFooterViewsCount() == 0)
				addFooterView(footer, null, false);
		} else
		{
			removeFooterView(footer);
		}
	}

	public void setRefreshEnable(boolean enable)
	{
		refreshEnable = enable;
		// Turning refresh off in the middle of a pull removes the gap at once.
		if (!enable && state != NONE)
			resetHeader();
	}

	/** Ends a load, and a refresh too: most screens answer both with this call alone. */
	public void onLoadComplete()
	{
		isLoading = false;
		updateFooter();
		if (state == REFRESHING)
			resetHeader();
	}

	public void onRefreshComplete()
	{
		resetHeader();
	}

	private void updateFooter()
	{
		if (isLoading)
			footer.setText("Loading...");
		else if (isLoadFull)
			footer.setText("All data loaded");
		else
			footer.setText("Pull up to load more");
	}

	/**
	 * getCount includes the footer, so a last visible position of getCount()-1 means the footer is
	 * on screen.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 停止滚动且footer可见时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && loadEnable && !isLoading && !isLoadFull
				&& state != REFRESHING && getLastVisiblePosition() == getCount() - 1)
		{
			// Set before onLoad, so more idle events cannot start a second load.
			isLoading = true;
			updateFooter();
			if (onLoadListener != null)
				onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	private boolean isAtTop()
	{
		// At the top means the first row is shown and is not scrolled above the top padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void resetHeader()
	{
		state = NONE;
		// Restores only the top padding and keeps the other three sides.
		setPadding(getPaddingLeft(), baseTop, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// While refreshing or loading, the list behaves as a plain ListView.
		if (!refreshEnable || state == REFRESHING || isLoading)
			return super.onTouchEvent(ev);

		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			isRecord = isAtTop();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull can also start after the same gesture has scrolled the list back to its top.
			// startY is reset then, so the distance counts from that point.
			if (!isRecord && isAtTop())
			{
				isRecord = true;
				startY = ev.getY();
			}
			if (isRecord)
			{
				// Half the finger's travel: 240px of drag gives a 120px gap, which reaches RELEASE
				// when headerHeight is 100px.
				int space = (int) ((ev.getY() - startY) / 2);
				// Only the start of a pull needs the finger to pass touchSlop. Once pulling, any
				// downward distance continues it.
				if (space > 0 && (state != NONE || ev.getY() - startY > touchSlop))
				{
					// Sends the list a cancel, so a press or long press started by this finger
					// does not fire.
					if (state == NONE)
						cancelListTouch(ev); // 开始下拉: 取消列表自己的点击/长按
					state = space >= headerHeight ? RELEASE : PULL;
					setPadding(getPaddingLeft(), baseTop + space, getPaddingRight(), getPaddingBottom());
					invalidate();
					// Consumed, so the list does not scroll while the gap grows.
					return true;
				} else if (state != NONE)
				{
					resetHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecord = false;
			// A CANCEL never starts a refresh.
			if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP)
			{
				state = REFRESHING;
				// The gap stays at headerHeight until the refresh completes.
				setPadding(getPaddingLeft(), baseTop + headerHeight, getPaddingRight(), getPaddingBottom());
				invalidate();
				if (onRefreshListener != null)
					onRefreshListener.onRefresh();
			} else if (state != NONE)
			{
				resetHeader();
			} else
			{
				// No pull took place, so the list handles the tap or fling as usual.
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void cancelListTouch(MotionEvent ev)
	{
		// A copy with its action set to CANCEL, so the event the caller still holds is not
		// changed.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The hint is drawn after the children, on top of them.
		super.dispatchDraw(canvas);
		if (state == NONE)
			return;
		String hint;
		if (state == PULL)
			hint = "Pull down to refresh";
		else if (state == RELEASE)
			hint = "Release to refresh";
		else
			hint = "Refreshing...";
		// 提示文字画在拉出的padding区域中间
		float y = (baseTop + getPaddingTop()) / 2f - (hintPaint.ascent() + hintPaint.descent()) / 2;
		// The y is the middle of the gap between baseTop and the current top padding: with baseTop
		// 0 and a padding of 100, the text is centred at 50.
		canvas.drawText(hint, getWidth() / 2f, y, hintPaint);
	}
}
