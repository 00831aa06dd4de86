/*
 * Shows recordings stored on the device, grouped by device serial: a ListView of serials and a
 * GridView with the files of the selected serial. The view and both adapters are built once in
 * onCreate, and each onCreateView reloads the serials from MediaFileUtil and shows the first one's
 * files. Tapping a serial reloads the grid, tapping a file opens the player, and a long press asks
 * to delete a serial's recordings or one file. The sn and fileItemList fields back the two lists,
 * so every list position is read as an index into one of them.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.VideoLocalPlayActivity;
import com.velravik.ipcpad.adapter.RecordAdapter;
import com.velravik.ipcpad.adapter.SnAdapter;
import com.velravik.ipcpad.entity.RecordFileItem;
import com.velravik.ipcpad.holder.SnListHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoLocalFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener {
	
	private View view;
	private Activity context;
	private ListView listView;
	private GridView gridView;
	private SnAdapter snAdapter;
	private RecordAdapter recordAdapter;
	private List<String> sn;
	private List<RecordFileItem> fileItemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		// Inflating here rather than in onCreateView means init and its adapters run once per
		// fragment instance, and the same view is returned each time the view is created.
		view = LayoutInflater.from(context).inflate(R.layout.fragment_video_local, null);
		init();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//获取所有设备sn
		sn = MediaFileUtil.getRecordSn();
		// If no device has recordings, a toast is shown and both adapters are emptied.
		if(sn!=null&&sn.size()>0){
			//查找第一个设备下的所有录制文件
			fileItemList = MediaFileUtil.getRecordFileItem(sn.get(0));
			//显示到Adapter
			recordAdapter.setData(fileItemList);
			snAdapter.setSn(sn);
			// Index 0 is marked selected to match the files just loaded from sn.get(0).
			snAdapter.setCheck(0);
			recordAdapter.notifyDataSetChanged();
			snAdapter.notifyDataSetChanged();
		}else{
			snAdapter.setSn(new ArrayList<String>());
			recordAdapter.setData(new ArrayList<RecordFileItem>());
			recordAdapter.notifyDataSetChanged();
			snAdapter.notifyDataSetChanged();
			Toast.makeText(context, R.string.main_video_empty, Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sn = null;
		fileItemList=null;
	}
	
	private void init(){
		listView = (ListView) view.findViewById(R.id.lv_main_record);
		gridView = (GridView) view.findViewById(R.id.gv_main_record);
		snAdapter = new SnAdapter(context);
		listView.setAdapter(snAdapter);
		recordAdapter = new RecordAdapter(context);
		gridView.setAdapter(recordAdapter);
		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//如果点击设备列表，则显示该设备下的所有文件
		if(parent==listView){
			//去所有Item的选择勾号
			for(int i=0;i<parent.getChildCount();i++){
				View v = parent.getChildAt(i);
				SnListHolder holder = (SnListHolder) v.getTag();
				holder.imageView.setVisibility(View.INVISIBLE);
			}
			//设置当前Item的点击效果
			snAdapter.setCheck(position);
			SnListHolder holder = (SnListHolder) view.getTag();
			holder.imageView.setVisibility(View.VISIBLE);
			//显示所有该设备的录像文件
			fileItemList = MediaFileUtil.getRecordFileItem(sn.get(position));
			recordAdapter.setData(fileItemList);
			recordAdapter.notifyDataSetChanged();
			//如果点击的是文件列表，播放点击的视频
		}else if(parent==gridView){
			RecordFileItem recordFileItem = fileItemList.get(position);
			// An entry with no record time is reported as damaged and not opened.
			if(TextUtils.isEmpty(recordFileItem.getRecordTime())){
				Toast.makeText(context, R.string.main_video_damaged, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(context,VideoLocalPlayActivity.class);
				// The whole entry travels as an intent extra, which requires RecordFileItem to be
				// Parcelable or Serializable.
				intent.putExtra("RecordFileItem", recordFileItem);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		//如果长按sn列表，显示删除该sn下所有录像Dialog
		if(parent==listView){
			showDialog(position,true);
		//如果长按文件列表，显示删除该录像Dialog
		}else if(parent==gridView){
			showDialog(position,false);
		}else{
			// Only long presses on the two lists are consumed; returning true also keeps the
			// normal item click from firing after them.
			return false;
		}
		return true;
	}
	
	/**
	 * isSn decides which list position indexes: sn for deleting every recording of a serial,
	 * fileItemList for deleting one file.
	 */
	private void showDialog(final int position,final boolean isSn){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.photo_delete);
		builder.setMessage(R.string.photo_delete_or_not);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean success;
				if(isSn){
					success = MediaFileUtil.deleteSnRecord(sn.get(position));
				}else{
					success = MediaFileUtil.deleteFile(fileItemList.get(position).getFilePath());
				}
				// The in-memory lists change only after the delete on storage succeeds.
				if(success){
					if(isSn){
						sn.remove(position);
						// Selection moves to the serial before the deleted one: deleting index 2
						// selects index 1 and loads its files, while deleting index 0 selects the
						// serial that moved into index 0, or empties the file list if none remain.
						if(position>0){
							snAdapter.setCheck(position-1);
							fileItemList = MediaFileUtil.getRecordFileItem(sn.get(position-1));
							recordAdapter.setData(fileItemList);
						}else{
							if(sn.size()>0){
								snAdapter.setCheck(position);
								fileItemList = MediaFileUtil.getRecordFileItem(sn.get(position));
								recordAdapter.setData(fileItemList);
							}else{
								fileItemList.clear();
							}
						}
					}else{
						fileItemList.remove(position);
					}
					Toast.makeText(context, R.string.photo_delete_ok, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, R.string.photo_delete_fail, Toast.LENGTH_LONG).show();
				}
				// Both adapters are refreshed even when the delete failed.
				recordAdapter.notifyDataSetChanged();
				snAdapter.notifyDataSetChanged();
				System.gc();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
