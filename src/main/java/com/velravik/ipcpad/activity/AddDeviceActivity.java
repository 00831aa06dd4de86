/*
 * Registers a camera with a name, serial and password. The serial can be typed, filled in from the
 * code returned by QRCodeCaptureActivity, or picked from the cameras found by a local network
 * search. That search runs once at start with no visible progress, and again each time the LAN
 * area is tapped. On confirm, the input is checked and a Camera is taken from the last search
 * result when its serial matches, or created new. It gets fixed single-channel values and is sent
 * by NetUtil.addDevice in the background. On success it is handed to ConnectManager, the serial
 * goes back to the caller, and the screen closes.
 */
package com.velravik.ipcpad.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.AddDeviceListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.util.List;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button bt_add_device_title_ok;
    private Button bt_add_device_title_back;
    private EditText et_add_device_name;
    private EditText et_add_device_id;
    private EditText et_add_device_password;
    private View layout_add_device_scan;
    private View layout_add_device_lan;
    private ProgressBar pb_add_device_lan;
    private ListView lv_add_device_lan;
    private AddDeviceListAdapter adapter;
    /**
     * Result of the most recent LAN search: null until the first search finishes, and replaced by
     * each later one. Item positions in the list view index into it, and getCameraFromSn scans it.
     */
    private List<Camera> list;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout, views, listeners and the first LAN search are all set up before
        // super.onCreate, so BaseActivity's onCreate runs after them.
        setContentView(R.layout.activity_add_device);
        context = this;
        findView();
        setListener();

        init();

        super.onCreate(savedInstanceState);
    }

    /**
     * 寻找资源引用
     */
    private void findView() {
        bt_add_device_title_ok = (Button) findViewById(R.id.bt_add_device_title_ok);
        bt_add_device_title_back = (Button) findViewById(R.id.bt_add_device_title_back);
        et_add_device_name = (EditText) findViewById(R.id.et_add_device_name);
        et_add_device_id = (EditText) findViewById(R.id.et_add_device_id);
        et_add_device_password = (EditText) findViewById(R.id.et_add_device_password);
        layout_add_device_scan = findViewById(R.id.layout_add_device_scan);
        layout_add_device_lan = findViewById(R.id.layout_add_device_lan);
        pb_add_device_lan = (ProgressBar) findViewById(R.id.pb_add_device_lan);
        lv_add_device_lan = (ListView) findViewById(R.id.lv_add_device_lan);

    }

    /**
     * 设置监听器
     */
    private void setListener() {
        bt_add_device_title_ok.setOnClickListener(this);
        bt_add_device_title_back.setOnClickListener(this);
        layout_add_device_scan.setOnClickListener(this);
        layout_add_device_lan.setOnClickListener(this);
        lv_add_device_lan.setOnItemClickListener(this);

    }

    /**
     * 初始化
     */
    private void init() {
        adapter = new AddDeviceListAdapter(context);
        lv_add_device_lan.setAdapter(adapter);

        // With INVISIBLE passed, the progress bar stays hidden and onPostExecute also leaves the
        // list invisible. The startup results load into the adapter but appear only after a tap on
        // the LAN area starts a visible search.
        getLanDevice(ProgressBar.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == bt_add_device_title_back) {
            finish();
        } else if (v == bt_add_device_title_ok) {
            onClickOk();
        } else if (v == layout_add_device_scan) {
            onClickScan();
        } else if (v == layout_add_device_lan) {
            onClickLan();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Only the serial is copied into the ID box; the name and password boxes keep what the
        // user typed.
        Camera camera = list.get(position);
        et_add_device_id.setText(camera.getSn());
    }

    private void onClickOk() {
        // Test accounts are stopped before any input is read or checked.
        if (App.getInstance().isTestAccount()) {
            Toast.makeText(context, R.string.test_error, Toast.LENGTH_LONG).show();
            return;
        }

        String name = et_add_device_name.getText().toString().trim();
        String sn = et_add_device_id.getText().toString().trim();
        String password = et_add_device_password.getText().toString().trim();

        // The name is checked first, then the serial; an empty password is accepted.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.add_device_name_empty, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(sn)) {
            Toast.makeText(context, R.string.add_device_id_empty, Toast.LENGTH_SHORT).show();
        } else {
            // A camera found by the LAN search is reused, so it keeps the fields the search filled
            // in. Its name, serial and password are then overwritten in place, which also changes
            // the entry held in list.
            Camera camera = this.getCameraFromSn(sn);
            camera.setName(name);
            camera.setSn(sn);
            camera.setPassword(password);
            // Fixed single-channel defaults: channel name "Channel_1", channel 1, device type
            // DEV_TYPE_IPC, device count 1.
            camera.setChanneName("Channel_1");
            camera.setChanneNum(1);
            camera.setDevType(Constant.DEV_TYPE_IPC);
            camera.setDevNum(1);

            new ProgressAsynTask<Camera, Void, Integer>(context, R.string.add_device_adding) {

                // Keeps the task's parameter so onPostExecute can register the same object and
                // return its serial.
                private Camera camera;

                @Override
                protected Integer doInBackground(Camera... params) {
                    camera = params[0];

                    // Runs off the UI thread; only the integer status comes back to onPostExecute.
                    return NetUtil.addDevice(camera);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // addDevice result: ADD_DEVICE_OK means added, ADD_DEVICE_EXIST means the
                    // device already exists, and anything else is a failure.
                    if (result == Constant.ADD_DEVICE_OK) {
                        Toast.makeText(context, R.string.add_device_add_ok, Toast.LENGTH_LONG).show();
                        ConnectManager manager = ConnectManager.getInstance();
                        manager.addCamera(camera);

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("sn", camera.getSn());
                        // The caller receives result code ADD_DEVICE_RESULT_OK with the new serial
                        // under "sn".
                        setResult(Constant.ADD_DEVICE_RESULT_OK, intent);
                        finish();
                    } else if (result == Constant.ADD_DEVICE_EXIST) {
                        Toast.makeText(context, R.string.add_device_add_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.add_device_add_fail, Toast.LENGTH_SHORT).show();
                    }

                    super.onPostExecute(result);
                }

            }.execute(camera);
        }

    }

    private void onClickScan() {
        Intent intent = new Intent(context, QRCodeCaptureActivity.class);
        // The scanner is started with "type" 0 and request code 0; its reply arrives in
        // onActivityResult.
        intent.putExtra("type", 0);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result returning RESULT_OK fills the ID box from
        // its "code" extra.
        if (resultCode == RESULT_OK) {
            String sn = data.getStringExtra("code");
            et_add_device_id.setText(sn);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onClickLan() {
        getLanDevice(ProgressBar.VISIBLE);
    }

    /**
     * 获取局域网设备
     */
    private void getLanDevice(final int visibility) {
        new AsyncTask<Void, Void, List<Camera>>() {

            @Override
            protected void onPreExecute() {
                pb_add_device_lan.setVisibility(visibility);
                // The LAN area is disabled while a search runs, so a second tap cannot start an
                // overlapping search; it is re-enabled in onPostExecute.
                lv_add_device_lan.setVisibility(ListView.INVISIBLE);
                layout_add_device_lan.setEnabled(false);
                super.onPreExecute();
            }

            @Override
            protected List<Camera> doInBackground(Void... params) {
                return Camera.getLanDevice();
            }

            @Override
            protected void onPostExecute(List<Camera> result) {
                // The field and the adapter get the same result, so a clicked position maps to the
                // matching Camera.
                list = result;
                adapter.setList(list);
                adapter.notifyDataSetChanged();

                pb_add_device_lan.setVisibility(ProgressBar.INVISIBLE);
                lv_add_device_lan.setVisibility(visibility);
                layout_add_device_lan.setEnabled(true);

                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Scans the last search result for the first camera whose serial equals sn exactly. When no
     * search has finished or none match, it returns a new empty Camera; for example, a typed
     * serial not seen on the network yields a fresh object.
     */
    private Camera getCameraFromSn(String sn) {
        // the LAN search may not have finished yet
        if (list != null) {
            for (Camera camera : list) {
                if (camera.getSn().equals(sn)) {
                    return camera;
                }
            }
        }

        return new Camera();
    }


}
