/*
 * Extends ListView with a pull-down header that triggers a refresh and an optional footer that
 * loads more on tap. The header is measured once and hidden by a negative top padding equal to its
 * height. onTouchEvent moves it through PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, and
 * changeHeaderViewbyState redraws it for each state. The listeners' onRefresh and onLoadMore run
 * on the thread pool through AsyncTasks, with their pre and post callbacks on the UI thread.
 * Pulling is enabled only once setOnRefreshListener is called, and the footer appears only through
 * setLoadMore or setLoadding.
 */
package com.velravik.ipcpad.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velravik.ipcpad.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * When true, scroll and touch events are logged under TAG.
	 */
	private boolean	LOGD					= false;
	private String	TAG						= PullRefreshListView.class.getSimpleName();
	private View	headerView;
	private View	footerView;

	/**
	 * Header states; DONE is the idle state the header starts in and returns to.
	 */
	private final static int	PULL_TO_REFRESH		= 0;
	private final static int	RELEASE_TO_REFRESH	= 1;
	private final static int	REFRESHING			= 2;
	private final static int	DONE				= 3;
	/**
	 * Finger travel is divided by this before it moves the header, so the header moves a third as
	 * far as the finger.
	 */
	private final static int	RATIO				= 3;

	private ImageView	arrowImageView;
	private ProgressBar	refreshPB;
	private ProgressBar	loadPB;
	private TextView	tipsTextView;
	private TextView	timeTextView;
	private TextView	loadTextView;

	private int		state;
	private boolean	refreshable		= false;			//是否开启刷新功能
	private boolean	isRefreshing	= false;			//是否处于刷新状态
	private boolean	isLoading		= false;			//是否处于加载更多状态

	private Animation	arrowRotateAnim;

	/**
	 * startY is where the current pull was recorded; isRecored says whether one is recorded and is
	 * cleared on ACTION_UP.
	 */
	private int		startY				= 0;
	private boolean	isRecored;
	/**
	 * Measured once in init; it is both the hidden offset and the scaled pull needed to arm a
	 * release.
	 */
	private int		headerHeight		= 0;
	/**
	 * Set from onScroll; a pull is recorded only while position 0, the header row, is visible.
	 */
	private int		firstVisibleIndex;
	/**
	 * Tracks whether footerView is attached, so it is added or removed only once.
	 */
	private boolean	isShowFooter		= false;

	private OnRefreshListener	refreshListener;
	private OnLoadMoreListener	loadMoreListener;

	public PullRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		headerView = inflater.inflate(R.layout.pull_refresh_header, null);
		arrowImageView = (ImageView) headerView.findViewById(R.id.iv_pull_refresh_arrow);
		refreshPB = (ProgressBar) headerView.findViewById(R.id.progress_pull_refresh_refresh);
		tipsTextView = (TextView) headerView.findViewById(R.id.text_pull_refresh_tips);
		timeTextView = (TextView) headerView.findViewById(R.id.text_pull_refresh_last_refresh_time);

		timeTextView.setText(getTime());
		arrowRotateAnim = createAnimation();
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerHeight, 0, 0);
		headerView.invalidate();

		addHeaderView(headerView);

		footerView = inflater.inflate(R.layout.pull_refresh_footer, null);
		loadPB = (ProgressBar) footerView.findViewById(R.id.progress_pull_refresh);
		loadTextView = (TextView) footerView.findViewById(R.id.tv_pull_refresh);
		loadTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (loadMoreListener != null) {
					if (!isLoading) {
						new LoadMoreAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});
		state = DONE;
		changeHeaderViewbyState();
	}

	private Animation createAnimation() {
		// Turns the arrow half a turn about its center in 250 ms and keeps the end pose.
		Animation animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		return animation;
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width uses the params with zero size and padding; a positive params height is measured
		// exactly, while MATCH_PARENT or WRAP_CONTENT (both negative) are measured unbounded, so
		// the view takes its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisibleIndex = firstVisibleItem;
		if(LOGD) Log.i(TAG, "onScroll:" + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(LOGD) Log.i(TAG, "onScrollStateChanged:" + scrollState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(LOGD) Log.i(TAG, "onTouchEvent");
		
		// consume touches while a refresh is running
		if (isRefreshing) {
			return true;
		}
		// Without a refresh listener, touches go straight to ListView.
		if (!refreshable) {
			return super.onTouchEvent(event);
		}
//下拉刷新
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The start is recorded only when the touch begins with the header row visible,
				// and only once per gesture.
				if (firstVisibleIndex == 0 && !isRecored) {
					startY = (int) event.getY();
					isRecored = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Releasing before the pull passed the header height cancels it; releasing after
				// that starts the refresh task.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewbyState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewbyState();
					new RefreshAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				isRecored = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int currentY = (int) event.getY();
				// A move can also record the start, for a list that reaches the top during the
				// gesture.
				if (firstVisibleIndex == 0 && !isRecored) {
					startY = currentY;
					isRecored = true;
				}

				// With headerHeight 60, a 200 px pull gives 200/3 = 66 > 60 and arms the release;
				// backing off to 150 px gives 50 < 60 and returns to PULL_TO_REFRESH, and at or
				// above the start it goes to DONE.
				if (state == RELEASE_TO_REFRESH && (currentY - startY) / RATIO < headerHeight) {
					if (currentY - startY > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderViewbyState();
					} else if (currentY - startY <= 0) {
						state = DONE;
						changeHeaderViewbyState();
					}
				}
				if (state == PULL_TO_REFRESH && (currentY - startY) / RATIO > headerHeight) {
					state = RELEASE_TO_REFRESH;
					changeHeaderViewbyState();
				}
				// a pull starts only from a touch recorded at the top of the list
				if (state == DONE && isRecored && currentY - startY > 0) {
					if(LOGD) Log.i(TAG, "start drag");
					
					state = PULL_TO_REFRESH;
					changeHeaderViewbyState();
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					if(LOGD) Log.i(TAG, "state == PULL_TO_REFRESH");
					
					// The header follows the finger at a third of its travel, e.g. headerHeight 60
					// and a 90 px pull give -60 + 30 = -30, half shown; integer division
					// truncates.
					int y = -headerHeight + (currentY - startY) / RATIO;
					headerView.setPadding(0, y, 0, 0);
				}
				break;
		}
		// Every event is still passed to ListView, so the list keeps its own touch handling.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewbyState() {
		switch (state) {
			case PULL_TO_REFRESH:
			// Both states reset the padding to hidden; during a drag the padding is set again
			// after this call, so the header still follows the finger.
			case DONE:
				arrowImageView.setVisibility(View.VISIBLE);
				refreshPB.setVisibility(View.GONE);
				tipsTextView.setText(R.string.pull_refresh_down);
				headerView.setPadding(0, -headerHeight, 0, 0);
				break;
			case RELEASE_TO_REFRESH:
				tipsTextView.setText(R.string.pull_refresh_loose);
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(arrowRotateAnim);
				break;
			// Zero padding shows the whole header while the refresh runs, and the time label is
			// updated at its start.
			case REFRESHING:
				arrowImageView.clearAnimation();
				arrowImageView.setVisibility(View.GONE);
				refreshPB.setVisibility(View.VISIBLE);
				tipsTextView.setText(R.string.pull_refresh_now);
				timeTextView.setText(getTime());
				headerView.setPadding(0, 0, 0, 0);
				break;
		}
	}

	private String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		return sdf.format(System.currentTimeMillis());
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener is what turns pull-to-refresh on.
		this.refreshable = true;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	public void setLoadMore() {
		addFooterView();
		// INVISIBLE keeps the progress bar's space, so the footer does not change height between
		// its two states.
		loadPB.setVisibility(View.INVISIBLE);
		loadTextView.setText(R.string.pull_refresh_more);
	}

	public void setLoadding() {
		addFooterView();
		loadPB.setVisibility(View.VISIBLE);
		loadTextView.setText(R.string.pull_refresh_load);
	}

	public void deleteFooterView() {
		if (isShowFooter) {
			removeFooterView(footerView);
		}
		isShowFooter = false;
	}

	public void addFooterView() {
		if (!isShowFooter) {
			addFooterView(footerView);
		}
		isShowFooter = true;
	}

	/**
	 * isRefreshing blocks all touches from onPreExecute until one second after onPostExecute.
	 */
	private class RefreshAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			isRefreshing = true;
			if (refreshListener != null) {
				refreshListener.preRefresh();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			long beginTime = System.currentTimeMillis();
			boolean result = false;
			if (refreshListener != null) {
				result = refreshListener.onRefresh();
			}
			long endTime = System.currentTimeMillis();
			// Pads the work to at least 1500 ms, e.g. a 400 ms refresh sleeps 1100 ms, so the
			// spinner stays on screen; an interrupt only ends the wait early.
			if ((endTime - beginTime) < 1500) {
				try {
					Thread.sleep(1500 - (endTime - beginTime));
				} catch (InterruptedException e) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			state = DONE;
			changeHeaderViewbyState();
			if (refreshListener != null) {
				refreshListener.postRefresh(result);
			}
			// isRefreshing is cleared on the Timer's own thread one second later, so touches stay
			// consumed for that second after the header hides.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					isRefreshing = false;
				}
			}, 1000);
		}
	}

	/**
	 * preRefresh and postRefresh run on the UI thread, onRefresh on a pool thread, and its return
	 * value is passed to postRefresh.
	 */
	public interface OnRefreshListener {

		void preRefresh();

		boolean onRefresh();

		void postRefresh(boolean result);
	}

	/**
	 * The footer shows loading from onPreExecute until onPostExecute restores it and clears
	 * isLoading.
	 */
	private class LoadMoreAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// set on the UI thread, so a second tap before the task runs starts no second load
			isLoading = true;
			setLoadding();
			if (loadMoreListener != null) {
				loadMoreListener.preLoadMore();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (loadMoreListener != null) {
				// onLoadMore runs off the UI thread; with no listener the result is false.
				result = loadMoreListener.onLoadMore();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isLoading = false;
			setLoadMore();
			if (loadMoreListener != null) {
				loadMoreListener.postLoadMore(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * preLoadMore and postLoadMore run on the UI thread, onLoadMore on a pool thread, and its
	 * return value is passed to postLoadMore.
	 */
	public interface OnLoadMoreListener {

		void preLoadMore();

		boolean onLoadMore();

		void postLoadMore(boolean result);
	}
}
