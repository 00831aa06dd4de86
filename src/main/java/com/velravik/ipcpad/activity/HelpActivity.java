/*
 * Shows four full-screen images in a pager with a dot indicator. Tapping a page moves to the next
 * one, and tapping the last page closes the screen. On the last page, a leftward swipe of more
 * than 32 px also closes it. The page index from onPageScrolled is kept in a field for the touch
 * handler.
 */
package com.velravik.ipcpad.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velravik.ipcpad.R;

public class HelpActivity extends BaseActivity implements View.OnTouchListener, ViewPager.OnPageChangeListener,
		View.OnClickListener {

	private Context context;
	private ImageView[] views;
	private ImageView[] dotViews;
	private ViewPager viewPager;
	/**
	 * X of the first move event seen on the last page; 0 means not yet recorded.
	 */
	private float downX;
	/**
	 * Page index last reported by onPageScrolled; set to -1 when a swipe closes the screen.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		context = this;
		views = new ImageView[4];
		dotViews = new ImageView[4];

		for (int i = 0; i < views.length; i++) {
			views[i] = new ImageView(context);
			views[i].setOnClickListener(this);
		}
		views[0].setImageResource(R.drawable.introduce1);
		views[1].setImageResource(R.drawable.introduce2);
		views[2].setImageResource(R.drawable.introduce3);
		views[3].setImageResource(R.drawable.introduce4);

		dotViews[0] = (ImageView) findViewById(R.id.iv_help_dot1);
		dotViews[1] = (ImageView) findViewById(R.id.iv_help_dot2);
		dotViews[2] = (ImageView) findViewById(R.id.iv_help_dot3);
		dotViews[3] = (ImageView) findViewById(R.id.iv_help_dot4);

		viewPager = (ViewPager) findViewById(R.id.vp_help);
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnTouchListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == views[views.length - 1]) {
			closeHelp();
		} else {
			int current = viewPager.getCurrentItem();
			// Only pages before the last reach here, so the next index is always a valid page.
			viewPager.setCurrentItem(current + 1, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
	}

	@Override
	public void onPageSelected(int position) {
		// Only the dot at the selected index gets the focused image.
		for (int i = 0; i < views.length; i++) {
			if (i == position) {
				dotViews[i].setImageResource(R.drawable.page_indicator_focused);
			} else {
				dotViews[i].setImageResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		// Active only on the last page. The first MOVE records x and UP compares it: down at 300
		// and up at 250 gives 50 > 32, which closes; up at 280 gives 20, which resets downX for
		// the next try.
		if (position == views.length - 1) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (downX == 0) {
					downX = event.getX();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float upX = event.getX();

				if ((downX - upX) > 32) {
					position = -1;
					closeHelp();
					result = true;
				} else {
					downX = 0;
				}
			}
		}

		// True only when the swipe closed the screen; otherwise the event is left for the pager to
		// scroll.
		return result;
	}

	private void closeHelp() {
		finish();
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is the fixed ImageView at that index and is added to and removed from the
			// pager by index. isViewFromObject matches because the returned key is the view
			// itself.
			View view = views[position];
			((ViewPager) container).addView(view);
			return view;
		}

	}
}
