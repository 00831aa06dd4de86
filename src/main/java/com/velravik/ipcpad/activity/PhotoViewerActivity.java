/*
 * Shows a swipeable pager of photos. The path list is read from App's transfer data under "path"
 * and the start index comes from the "position" extra. Both go to PhotoPagerAdapter, and the pager
 * then opens on that index.
 */
package com.velravik.ipcpad.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.PhotoPagerAdapter;

import java.util.List;

public class PhotoViewerActivity extends BaseActivity{
	private Context				context;
	private ViewPager			viewPager;
	private PhotoPagerAdapter	adapter;
	private List<String>		path;
	private int					position;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photo_viewer);
		context = this;
		position = getIntent().getIntExtra("position", 0);
		// Unchecked cast, so whoever stores "path" must store a List<String> there.
		path = (List<String>) App.getInstance().getTransferData("path");
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.vp_photo_viewpager);
		adapter = new PhotoPagerAdapter(context, path, position);
		viewPager.setAdapter(adapter);
		// Passing false jumps straight to the tapped photo instead of scrolling through the pages
		// before it.
		viewPager.setCurrentItem(position, false);

	}

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
