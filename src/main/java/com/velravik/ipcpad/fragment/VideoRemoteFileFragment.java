/*
 * Lists recordings kept on a camera's SD card, split into a plan tab for normal recordings and an
 * event tab. initData finds the camera from the serial in App transfer data and loads the plan
 * tab. A tab click runs an AsyncTask that resets the shared request to page 1, queries
 * ConnectManager.getSDCardRemoteRecord off the main thread and replaces that tab's list. The
 * pull-refresh list then pages through preLoadMore, onLoadMore and postLoadMore, which advance the
 * same request and append to the current tab's list. The type field decides which list the
 * adapter, item clicks and paging use.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.VideoRemotePlayActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.view.PullRefreshListView;
import com.velravik.ipcpad.view.PullRefreshListView.OnLoadMoreListener;

import java.util.List;

import spider.szc.JNI;
import spider.szc.JNI.DateTime;
import spider.szc.JNI.SDCardRecord;
import spider.szc.JNI.SearchRecordRequest;
import spider.szc.JNI.SearchRecordResponse;

public class VideoRemoteFileFragment extends Fragment implements OnClickListener,OnItemClickListener,OnLoadMoreListener {

	private Button btn_video_remote_file_tab_plan;
	private Button btn_video_remote_file_tab_event;
	private PullRefreshListView lv_video_remote_file;
	
	private Adapter adapter;
	/**
	 * One request object is shared by both tabs and paging: a tab load sets currentPage to 1 and
	 * each load-more raises it, so paging continues from the most recent tab load.
	 */
	private SearchRecordRequest request = new SearchRecordRequest();
	/**
	 * Replaced before every query and read afterwards on the main thread by whichever step started
	 * that query.
	 */
	private SearchRecordResponse response;
	private List<SDCardRecord> normalList;
	private List<SDCardRecord> eventList;
	private Activity context;
	private ConnectManager manager;
	/**
	 * Set as soon as a tab is clicked, before its data arrives; until the first load for that tab
	 * succeeds its list is null and the adapter counts it as empty.
	 */
	private int type;
	private int TYPE_NORMAL = JNI.RECORD_TYPE_NORMAL;
	private int TYPE_EVENT = JNI.RECORD_TYPE_EVENT;
	/**
	 * Used only by load-more; each tab load shows its own dialog held by its task.
	 */
	private ProgressDialog dlg;
	private Camera camera;
	private App app;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_remote_file, null);
		findView(view);
		// initData needs the views from findView, since it attaches the adapter and starts the
		// first load.
		initData();
		setListener();
		return view;
	}
	
	private void findView(View view){
		btn_video_remote_file_tab_plan = (Button) view.findViewById(R.id.btn_video_remote_file_tab_plan);
		btn_video_remote_file_tab_event = (Button) view.findViewById(R.id.btn_video_remote_file_tab_event);
		lv_video_remote_file = (PullRefreshListView) view.findViewById(R.id.lv_video_remote_file);
	}
	
	private void setListener(){
		btn_video_remote_file_tab_plan.setOnClickListener(this);
		btn_video_remote_file_tab_event.setOnClickListener(this);
		lv_video_remote_file.setOnItemClickListener(this);
		lv_video_remote_file.setOnLoadMoreListener(this);
	}
	
	private void initData(){
		String sn = (String) App.getInstance().getTransferData("sn");
		manager = ConnectManager.getInstance();
		camera = manager.getCamera(sn);
		context = getActivity();
		app = App.getInstance();
		adapter = new Adapter();
		lv_video_remote_file.setAdapter(adapter);
		onClickPlan();
	}

	@Override
	public void onClick(View v) {
		if(v==btn_video_remote_file_tab_plan){
			onClickPlan();
		}else if(v==btn_video_remote_file_tab_event){
			onClickEvent();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SDCardRecord record;
		if(type==TYPE_NORMAL){
			// The code maps list position 1 to list index 0, so tapping position 1 opens
			// normalList.get(0); positions past the end of the list return without opening
			// anything.
			position-=1;
			if(position>=normalList.size()){
				return;
			}
			record = normalList.get(position);
		}else{
			if(position-1>=eventList.size()){
				return;
			}
			record = eventList.get(position-1);
		}
		Intent intent = new Intent(context, VideoRemotePlayActivity.class);
		// The player receives a clone of the record and the camera serial through App transfer
		// data, not through the intent.
		app.setTransferData("record", record.clone());
		app.setTransferData("sn", camera.getSn());
		startActivity(intent);
	}
	
	private void onClickPlan(){
		type = TYPE_NORMAL;
		btn_video_remote_file_tab_plan.setBackgroundResource(R.drawable.message_tab_select_bg);
		btn_video_remote_file_tab_event.setBackgroundResource(R.drawable.message_tab_bg);
		new AsyncTask<Void, Void, Boolean>(){
			private ProgressDialog dlg = new ProgressDialog(context);
			@Override
			protected void onPreExecute() {
				dlg.setMessage("Loading...");
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
				super.onPreExecute();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				request.currentPage = 1;
				request.pageNum = 50;
				request.flag = JNI.RECORD_TYPE_REQUEST_REFRESH;
				request.channel = 0;
				request.recordType = JNI.RECORD_TYPE_NORMAL;
				// The search range starts at 1970-01-01 00:00:00 and ends at the value of a
				// DateTime built with no arguments.
				request.from=new DateTime(1970,1,1,0,0,0);
				request.to=new DateTime();
				response = new SearchRecordResponse();
				// Runs on the background thread; response is filled by this call and the returned
				// flag reaches onPostExecute.
				return manager.getSDCardRemoteRecord(camera.getSn(),request, response);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// The list is replaced, not extended, so clicking a tab again starts over from
					// the first page.
					normalList=response.list;
					adapter.notifyDataSetChanged();
					// With totalNum 120 and a first page of 50, 50 is less than 120 and load-more
					// stays on; with totalNum 30 and 30 received the footer is removed.
					if(normalList.size()>=response.totalNum){
						lv_video_remote_file.deleteFooterView();
					}else{
						lv_video_remote_file.setLoadMore();
					}
				}
				// The dialog closes on failure too, leaving the earlier list in place.
				dlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void onClickEvent(){
		type = TYPE_EVENT;
		btn_video_remote_file_tab_plan.setBackgroundResource(R.drawable.message_tab_bg);
		btn_video_remote_file_tab_event.setBackgroundResource(R.drawable.message_tab_select_bg);
		new AsyncTask<Void, Void, Boolean>(){
			private ProgressDialog dlg = new ProgressDialog(context);
			@Override
			protected void onPreExecute() {
				dlg.setMessage("Loading...");
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
				super.onPreExecute();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				request.currentPage = 1;
				request.pageNum = 50;
				request.flag = JNI.RECORD_TYPE_REQUEST_REFRESH;
				request.channel = 0;
				request.recordType = JNI.RECORD_TYPE_EVENT;
				request.from=new DateTime(1970,1,1,0,0,0);
				request.to=new DateTime();
				response = new SearchRecordResponse();
				return manager.getSDCardRemoteRecord(camera.getSn(),request, response);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					eventList=response.list;
					adapter.notifyDataSetChanged();
					if(eventList.size()>=response.totalNum){
						lv_video_remote_file.deleteFooterView();
					}else{
						lv_video_remote_file.setLoadMore();
					}
				}
				dlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void preLoadMore() {
		// Kept in the field so postLoadMore can dismiss it.
		dlg=new ProgressDialog(context);
		dlg.setMessage("Loading...");
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	@Override
	public boolean onLoadMore() {
		// The page number is raised before the query, so after a tab load the first load-more asks
		// for page 2.
		request.currentPage ++;
		request.pageNum = 50;
		request.flag = JNI.RECORD_TYPE_REQUEST_LOADMORE;
		request.channel = 0;
		// recordType follows the tab showing, so the page is fetched for whichever list
		// postLoadMore will extend.
		request.recordType = type;
		request.from=new DateTime(1970,1,1,0,0,0);
		request.to=new DateTime();
		response = new SearchRecordResponse();
		return manager.getSDCardRemoteRecord(camera.getSn(),request, response);
	}

	@Override
	public void postLoadMore(boolean result) {
		if(result){
			List<SDCardRecord> list;
			if(type==TYPE_NORMAL){
				list = normalList;
			}else{
				list = eventList;
			}
			// Pages are appended to the current tab's list: with totalNum 120, 50 plus 50 gives
			// 100 and load-more stays on, and a last page of 20 brings it to 120 and removes the
			// footer.
			list.addAll(response.list);
			adapter.notifyDataSetChanged();
			if(list.size()>=response.totalNum){
				lv_video_remote_file.deleteFooterView();
			}else{
				lv_video_remote_file.setLoadMore();
			}
		}else{
			// The page was not loaded, so the next load-more asks for it again.
			request.currentPage --;
		}
		dlg.dismiss();
	}
	
	private class Adapter extends BaseAdapter{
		@Override
		public int getCount() {
			int count = 0;
			if(type==TYPE_NORMAL){
				if(normalList!=null){
					count= normalList.size();
				}
			}else{
				if(eventList!=null){
					count= eventList.size();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			if(type==TYPE_NORMAL){
				if(normalList!=null&&position<normalList.size()){
					item= normalList.get(position);
				}
			}else{
				if(eventList!=null&&position<eventList.size()){
					item= eventList.get(position);
				}
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SDCardRecord record;
			if(type==TYPE_NORMAL){
				// Positions outside the current list return the recycled view unchanged, which may
				// be null.
				if(normalList==null||position>=normalList.size()){
					return convertView;
				}
				record= normalList.get(position);
			}else{
				if(eventList==null||position>=eventList.size()){
					return convertView;
				}
				record= eventList.get(position);
			}
			View view = convertView;
			Holder holder;
			// A row is inflated and given a Holder only when no recycled view is offered;
			// otherwise the Holder stored in its tag is reused.
			if(view==null){
				view = LayoutInflater.from(context).inflate(R.layout.list_item_video_remote_file, null);
				holder = new Holder(view);
				view.setTag(holder);
			}else{
				holder =(Holder) view.getTag();
			}
			holder.bindData(record);
			convertView = view;
			return convertView;
		}
		
	}
	
	private class Holder{
		TextView tv_record_remote_file_list_item_name;
		TextView tv_record_remote_file_list_item_length;
		
		public Holder(View view) {
			tv_record_remote_file_list_item_name = (TextView) view.findViewById(R.id.tv_record_remote_file_list_item_name);
			tv_record_remote_file_list_item_length = (TextView) view.findViewById(R.id.tv_record_remote_file_list_item_length);
		}
		
		public void bindData(SDCardRecord record){
			tv_record_remote_file_list_item_name.setText(record.from.toString());
			tv_record_remote_file_list_item_length.setText(record.timeLen+"'");
		}
	}
}
