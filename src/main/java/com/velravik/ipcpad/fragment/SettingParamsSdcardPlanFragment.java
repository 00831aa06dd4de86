/*
 * Shows a camera's SD-card recording plans in a list, lets the user add, modify, delete and switch
 * them on or off, and sends the whole list to the camera when the host activity's OK button is
 * pressed. The view is inflated once in onCreate. Each onCreateView reloads the plans in the
 * background through ConnectManager and hooks the host's OK button to this fragment; onDestroyView
 * unhooks it. Add and modify pass the serial number, a position and the shared list to
 * SettingSdcardPlanActivity through App's transfer data, and onStart redraws the rows when the
 * user comes back.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.activity.SettingSdcardPlanActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.util.ArrayList;
import java.util.List;

import spider.szc.JNI;

public class SettingParamsSdcardPlanFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private App app;
	private ConnectManager manager;
	private SettingActivity context;
	private LayoutInflater inflater;
	private View view;
	private ListView listView;
	private Button btnAdd;
	/**
	 * The one list read by the adapter, handed to the edit activity and uploaded on OK; initData
	 * replaces it with a new object on each load.
	 */
	private List<JNI.SDCardRecordPlan> list;
	private Adapter adapter;
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getInstance();
		context = (SettingActivity) getActivity();
		inflater = context.getLayoutInflater();
		manager = ConnectManager.getInstance();
		// The camera is looked up by the "sn" extra of the host activity's intent, and its serial
		// number keys every later load and save.
		camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
		findView();
		setListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This runs on every onCreateView, so coming back to this fragment fetches again and drops
		// local edits that were never sent with OK.
		initData();
		context.setOkButtonOnClickListener(this);
		context.setOkButtonVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onStart() {
		// The adapter is null until the first load; after the edit activity closes, this redraws
		// the rows from the shared list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		// Clearing the listener stops the host's OK button from calling into this fragment once
		// its view is gone.
		context.setOkButtonOnClickListener(null);
		context.setOkButtonVisibility(View.INVISIBLE);
		super.onDestroyView();
	}

	private void findView() {
		// Inflated once with no parent, so every onCreateView returns this same view.
		view = inflater.inflate(R.layout.fragment_setting_params_sdcard_plan, null);
		listView = (ListView) view.findViewById(R.id.lv_setting_params_sdcard_plan);
		btnAdd = (Button) view.findViewById(R.id.btn_setting_params_sdcard_add);
	}

	private void setListener() {
		btnAdd.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void initData() {
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_getting_now) {
			// Filled off the UI thread and copied into list only in onPostExecute, so the list the
			// adapter shows is changed only on the UI thread.
			private List<JNI.SDCardRecordPlan> fetched = new ArrayList<JNI.SDCardRecordPlan>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A fresh list and adapter are created on the UI thread before the background
				// fetch. The list stays empty on screen until a successful fetch fills it here.
				list = new ArrayList<JNI.SDCardRecordPlan>();
				adapter = new Adapter();
				listView.setAdapter(adapter);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return manager.getSDCardRecordPlan(camera.getSn(), fetched);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					list.addAll(fetched);
					adapter.notifyDataSetChanged();
				} else {
					// Without the camera's plans, OK would send the empty list and erase them.
					Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_LONG).show();
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		// The OK button belongs to the host activity and is matched by id, while the add button is
		// matched by reference.
		if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		} else if (v == btnAdd) {
			onClickAdd();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onClickModify(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		String[] items = new String[] { getString(R.string.setting_sdcard_plan_modify),
				getString(R.string.setting_sdcard_plan_delete) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 0 and 1 follow the order of the items array: modify first, then delete.
				if (which == 0) {
					onClickModify(position);
				} else if (1 == which) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.setting_sdcard_plan_delete_tips);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion happens only after the confirm dialog; position is the row
							// that was long-pressed.
							onClickDelete(position);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}
			}
		});
		builder.show();
		return true;
	}

	private void onClickOk() {
		// The dialog cannot be cancelled, so the user cannot act while the upload runs; the toast
		// shows whether the camera accepted the list.
		new AsyncTask<Void, Void, Boolean>() {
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
				// Sends the whole current list, including checkbox changes that Holder wrote
				// straight into the plan objects.
				return manager.setSDCardRecordPlan(camera.getSn(), list);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_LONG).show();
				}
				dlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void onClickAdd() {
		// At most three plans: with three already listed, a toast is shown and no editor opens.
		// Modify has no such check.
		if (list.size() >= 3) {
			Toast.makeText(context, R.string.setting_sdcard_plan_more, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(context, SettingSdcardPlanActivity.class);
		app.setTransferData("sn", camera.getSn());
		// -1 takes the place of the row index that onClickModify passes.
		app.setTransferData("position", -1);
		app.setTransferData("list", list);
		startActivity(intent);
	}

	private void onClickDelete(int position) {
		// Removes the plan only from the local list; the camera keeps it until OK sends the list.
		list.remove(position);
		adapter.notifyDataSetChanged();
	}

	private void onClickModify(int position) {
		Intent intent = new Intent(context, SettingSdcardPlanActivity.class);
		app.setTransferData("sn", camera.getSn());
		app.setTransferData("position", position);
		app.setTransferData("list", list);
		startActivity(intent);
	}

	private class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled rows reuse the Holder stored in their tag instead of looking up the views
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sdcard_record_plan, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			JNI.SDCardRecordPlan plan = list.get(position);
			holder.bindData(plan);
			return convertView;
		}
	}

	private class Holder implements View.OnClickListener {

		private TextView tv_sdcard_record_plan_time;
		private TextView tv_sdcard_record_plan_date;
		private CheckBox cb_sdcard_record_plan;
		/**
		 * The plan this row shows now; bindData swaps it on reuse, so the checkbox writes to the
		 * right plan.
		 */
		private JNI.SDCardRecordPlan plan;

		public Holder(View view) {
			tv_sdcard_record_plan_time = (TextView) view.findViewById(R.id.tv_sdcard_record_plan_time);
			tv_sdcard_record_plan_date = (TextView) view.findViewById(R.id.tv_sdcard_record_plan_date);
			cb_sdcard_record_plan = (CheckBox) view.findViewById(R.id.cb_sdcard_record_plan);
			cb_sdcard_record_plan.setOnClickListener(this);
		}

		private void bindData(JNI.SDCardRecordPlan plan) {
			this.plan = plan;
			// Zero-padded clock times, e.g. from 8:05 to 17:30 gives "08:05 ~ 17:30".
			String time = new StringBuilder().append(String.format("%1$02d", plan.from.hour)).append(":")
					.append(String.format("%1$02d", plan.from.min)).append(" ~ ")
					.append(String.format("%1$02d", plan.to.hour)).append(":")
					.append(String.format("%1$02d", plan.to.min)).toString();
			tv_sdcard_record_plan_time.setText(time);

			String[] weekNames = getResources().getStringArray(R.array.week_logogram);
			boolean[] weekInfo = plan.getWeekInfoByBoolean();
			StringBuilder sb = new StringBuilder();

			// Day i of weekInfo pairs with weekNames[i]; e.g. days 0 and 2 set gives "weekNames[0]
			// weekNames[2]" once the trailing space is cut.
			for (int i = 0; i < 7; i++) {
				if (weekInfo[i]) {
					sb.append(weekNames[i]).append(" ");
				}
			}

			// With no days set the builder is empty, so nothing is cut and the date text is blank.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			tv_sdcard_record_plan_date.setText(sb.toString());
			// Checked only when planAction equals PLAN_ACTION_OPEN.
			cb_sdcard_record_plan.setChecked(plan.planAction == JNI.PLAN_ACTION_OPEN ? true : false);
		}

		@Override
		public void onClick(View v) {
			// The click listener runs after the CheckBox has toggled, so isChecked gives the new
			// state, which goes into the shared plan and is sent on OK.
			if (cb_sdcard_record_plan.isChecked()) {
				plan.planAction = JNI.PLAN_ACTION_OPEN;
			} else {
				plan.planAction = JNI.PLAN_ACTION_CLOSE;
			}
		}
	}
}
