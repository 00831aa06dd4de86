/*
 * Shows and edits one device's cover alarm settings, an on/off switch and a sensitivity level, for
 * the serial passed in the hosting activity's intent extra "sn". onCreate inflates the view once
 * and wires the row clicks. onCreateView runs init, which reads the current setting through
 * ConnectManager in a background task and fills in the checkbox and label. It also makes this
 * fragment the listener for the activity's OK button. Row clicks change only local state; OK
 * builds a new CoverInfo from the checkbox and the stored sensitivity and sends it, replacing
 * serverInfo on success.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingAlarmCoverFragment extends Fragment implements View.OnClickListener {

    private SettingActivity context;
    private LayoutInflater inflater;
    private View view;
    private ConnectManager manager;

    /**
     * Holds the last setting read from or written to the device. Once it is non-null, init reuses
     * it instead of fetching again, and onClickOk copies its channel into each request.
     */
    private JNI.CoverInfo serverInfo;
    private String sn;

    private View layout_setting_alarm_cover_open, layout_setting_alarm_cover_sensitivity;
    private CheckBox cb_setting_alarm_cover_open;
    private TextView tv_setting_alarm_cover_sensitivity;
    private String[] items;
    /**
     * An index into items, taken from the device or chosen in the dialog; this is the value sent
     * when OK is pressed.
     */
    private int sensitivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires a SettingActivity host, because the fragment drives that activity's OK
        // button.
        context = (SettingActivity) getActivity();
        inflater = context.getLayoutInflater();
        manager = ConnectManager.getInstance();
        sn = context.getIntent().getStringExtra("sn");
        findView();
        setListen();
        super.onCreate(savedInstanceState);
    }

    private void findView() {
        // Inflated once, with no parent, and returned from every onCreateView, so the widget
        // fields below stay bound to the same views each time the fragment is re-attached.
        view = inflater.inflate(R.layout.fragment_setting_alarm_cover, null);
        layout_setting_alarm_cover_open = view.findViewById(R.id.layout_setting_alarm_cover_open);
        layout_setting_alarm_cover_sensitivity = view
                .findViewById(R.id.layout_setting_alarm_cover_sensitivity);

        cb_setting_alarm_cover_open = (CheckBox) view
                .findViewById(R.id.cb_setting_alarm_cover_open);
        tv_setting_alarm_cover_sensitivity = (TextView) view
                .findViewById(R.id.tv_setting_alarm_cover_sensitivity);
    }

    private void setListen() {
        layout_setting_alarm_cover_open.setOnClickListener(this);
        layout_setting_alarm_cover_sensitivity.setOnClickListener(this);
    }

    private void init() {
        // Labels are indexed by the sensitivity value (0 none, 1 lowest, 2 low, 3 general, 4
        // height, 5 auto), and setDataToScreen uses the device value directly as the index.
        items = new String[] {getString(R.string.setting_alarm_sound_sensitivity_none),
                getString(R.string.setting_alarm_sound_sensitivity_lowest),
                getString(R.string.setting_alarm_sound_sensitivity_low),
                getString(R.string.setting_alarm_sound_sensitivity_general),
                getString(R.string.setting_alarm_sound_sensitivity_height),
                getString(R.string.setting_alarm_sound_sensitivity_auto)};
        // 获取服务器端当前设置
        new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_getting_now) {

            @Override
            protected Boolean doInBackground(Void... params) {
                // init runs on every onCreateView, so this check stops a re-attach from fetching
                // again once a read has succeeded.
                if (serverInfo == null) {
                    serverInfo = manager.getCoverInfo(sn);
                }
                return serverInfo != null ? true : false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    setDataToScreen(serverInfo);
                } else {
                    Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_LONG).show();
                    // Hides OK when nothing was read, so the user is not offered a save without
                    // the device's current setting.
                    context.setOkButtonVisibility(View.INVISIBLE);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        context.setOkButtonVisibility(View.VISIBLE);
        // This fragment is installed as the OK listener while its view exists; onDestroyView
        // removes it again.
        context.setOkButtonOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        context.setOkButtonVisibility(View.INVISIBLE);
        context.setOkButtonOnClickListener(null);
        super.onDestroyView();
    }

    /**
     * The device's sensitivity must be in 0..5 to index items.
     */
    private void setDataToScreen(JNI.CoverInfo info) {
        cb_setting_alarm_cover_open.setChecked(info.getOpen());
        tv_setting_alarm_cover_sensitivity.setText(items[info.getSensitivity()]);
        sensitivity = info.getSensitivity();
    }

    @Override
    public void onClick(View v) {
        // The OK button belongs to the activity, not to this fragment's view, so it is matched by
        // id rather than by reference.
        if (v.getId() == R.id.bt_setting_title_ok) {
            onClickOk();
        } else if (v == layout_setting_alarm_cover_open) {
            onClickOpen();
        } else if (v == layout_setting_alarm_cover_sensitivity) {
            onClickSensitivity();
        }
    }

    private void onClickOk() {
        new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_setting_now) {

            @Override
            protected Boolean doInBackground(Void... params) {
                // A fresh object is built, and serverInfo is replaced only when the write
                // succeeds, so a failed write leaves the cache at the last known device state.
                JNI.CoverInfo info = new JNI.CoverInfo();
                info.setChannel(serverInfo.channel);
                info.setOpen(cb_setting_alarm_cover_open.isChecked());
                info.setSensitivity(sensitivity);
                // 设置
                if (manager.setCoverInfo(sn, info)) {
                    serverInfo = info;
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    private void onClickOpen() {
        // The whole row acts as the toggle; nothing is sent until OK.
        cb_setting_alarm_cover_open.setChecked(!cb_setting_alarm_cover_open.isChecked());
    }

    private void onClickSensitivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_alarm_cover_sensitivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in items. For example, tapping the fourth entry stores 3
                // ("general") and shows that label.
                sensitivity = which;
                tv_setting_alarm_cover_sensitivity.setText(items[which]);
            }
        }).show();
    }
}
