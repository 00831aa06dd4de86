/*
 * Lets the logged-in user request extra cloud storage. On open, the current size and duration are
 * loaded in the background; the size label is filled in, or left blank with a message if loading
 * fails. The requested amount is chosen in a dialog with a 0–20 GB seek bar and sent along with
 * the duration and login name. The result code picks the message shown. The fields size, time and
 * cloudSize carry state between loading, the dialog and the request.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.AccountCloudSize;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class CloudServiceApplyActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_cloud_apply;
    private TextView tv_cloud_apply_current_size;
    private EditText et_cloud_apply_size;
    private EditText et_cloud_apply_time;
    /**
     * Extra GB requested; 0 until a seek bar drag is released in the size dialog.
     */
    private int size;
    /**
     * Duration sent with the request and shown in its box: the loaded one, or this default when
     * the current info cannot be loaded.
     */
    private int time = 12;
    private Button bt_cloud_apply_title_back;
    private Context context;
    /**
     * Storage info from the last load; null while loading or when loading failed.
     */
    private AccountCloudSize cloudSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_cloud_service_apply);
        findView();
        setListener();
        loadData();
    }

    private void findView() {
        tv_cloud_apply_current_size = (TextView) findViewById(R.id.tv_cloud_apply_current_size);
        et_cloud_apply_size = (EditText) findViewById(R.id.et_cloud_apply_size);
        et_cloud_apply_time = (EditText) findViewById(R.id.et_cloud_apply_time);
        bt_cloud_apply = (Button) findViewById(R.id.bt_cloud_apply);
        bt_cloud_apply_title_back = (Button) findViewById(R.id.bt_cloud_apply_title_back);
    }

    private void setListener() {
        bt_cloud_apply.setOnClickListener(this);
        bt_cloud_apply_title_back.setOnClickListener(this);
        // Tapping the size box opens the seek bar dialog.
        et_cloud_apply_size.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == bt_cloud_apply) {
            onClickApply();
        } else if (v == bt_cloud_apply_title_back) {
            finish();
        } else if (v == et_cloud_apply_size) {
            onClickSize();
        }
    }

    private void loadData() {
        new ProgressAsynTask<Void, Void, Void>(context, "Loading...") {

            @Override
            protected Void doInBackground(Void... params) {
                // Stored in the field so onPostExecute, on the UI thread, can read it; a null
                // result means loading failed.
                cloudSize = NetUtil.getCloudStoreSize(App.getInstance().getLoginName());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (cloudSize != null) {
                    tv_cloud_apply_current_size.setText(cloudSize.getSize() + " GB");
                    // The box is reset to "0" in both branches; the field size is still 0 at this
                    // point unless a size was already chosen.
                    et_cloud_apply_size.setText("0");
                    time = cloudSize.getTime();
                    et_cloud_apply_time.setText(time + "");
                } else {
                    tv_cloud_apply_current_size.setText("");
                    et_cloud_apply_size.setText("0");
                    et_cloud_apply_time.setText(time + "");

                    Toast.makeText(context, R.string.cloud_storage_apply_getting_fail, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    private void onClickSize() {
        View view = getLayoutInflater().inflate(R.layout.dialog_cloud_apply_size, null);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_cloud_apply_time);
        final TextView textView = (TextView) view.findViewById(R.id.tv_cloud_apply_time);
        // The bar covers 0 to 20 GB and starts at the last chosen size.
        seekBar.setMax(20);
        seekBar.setProgress(size);
        textView.setText(size + " GB");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // size changes only when the user releases the bar, while the label follows every
                // move. For example, dragging to 5 and releasing sets size to 5 and the box to
                // "5".
                size = seekBar.getProgress();
                et_cloud_apply_size.setText(size + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView.setText(progress + " GB");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cloud_storage_apply_size);
        builder.setView(view);
        // The dialog has no buttons; closing it keeps whatever size was last released.
        builder.show();
    }

    private void onClickApply() {
        new ProgressAsynTask<Void, Void, Integer>(context, R.string.cloud_storage_apply_setting) {

            @Override
            protected Integer doInBackground(Void... params) {
                // size and time come from the fields, not from the text in the size and time
                // boxes.
                return NetUtil.applyCloudStore(App.getInstance().getLoginName(), size, time);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Code 0 is success, 1 gets the no-info message, and any other value is shown as a
                // failure.
                if (result == 0) {
                    // The shown total is raised locally by the requested amount instead of being
                    // reloaded; an unknown total stays unknown.
                    if (cloudSize != null) {
                        cloudSize.setSize(cloudSize.getSize() + size);
                        tv_cloud_apply_current_size.setText(cloudSize.getSize() + " GB");
                    }
                    Toast.makeText(context, R.string.cloud_storage_apply_setting_ok, Toast.LENGTH_LONG).show();
                } else if (result == 1) {
                    Toast.makeText(context, R.string.cloud_storage_apply_no_info, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.cloud_storage_apply_setting_fail, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

}
