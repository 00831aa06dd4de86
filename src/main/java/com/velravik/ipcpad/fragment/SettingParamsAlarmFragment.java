/*
 * Shows and edits four alarm settings of a camera (motion, sound, IO, other), each either off or
 * one of three levels. onCreate finds the camera by the "sn" extra, inflates the view and wires
 * the four rows to onClick; onCreateView loads the settings in the background and takes over the
 * activity's OK button, which onDestroyView releases. cloudAlarmInfo is the shared state: the load
 * fills it, each row's dialog edits it in memory along with the row's text, and only pressing OK
 * sends it to the camera. If the load returns null, a newly constructed info object is used and a
 * toast reports the failure.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingParamsAlarmFragment extends Fragment implements
        View.OnClickListener {
    private App app;
    private SettingActivity context;
    private LayoutInflater inflater;
    private View view;
    private View layout_setting_params_alarm_motion,
            layout_setting_params_alarm_sound, layout_setting_params_alarm_io,
            layout_setting_params_alarm_other;
    private TextView tv_setting_params_alarm_motion,
            tv_setting_params_alarm_sound, tv_setting_params_alarm_io,
            tv_setting_params_alarm_other;
    /**
     * Labels in dialog order: index 0 means off, indexes 1 to 3 stand for levels 0 to 2.
     */
    private String[] items;

    /**
     * Working copy of the camera's alarm settings; dialog edits land here and are sent only by
     * onClickOk.
     */
    private JNI.CloudAlarmInfo cloudAlarmInfo;

    private ConnectManager manager;
    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        // The cast requires the host to be SettingActivity, whose OK button this fragment drives.
        context = (SettingActivity) getActivity();
        inflater = context.getLayoutInflater();
        manager = ConnectManager.getInstance();
        camera = manager.getCamera(context.getIntent()
                .getStringExtra("sn"));
        findView();
        setListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // items is built before the load starts, so setTextView and the dialogs can index it.
        initData();
        // The OK button belongs to the activity, so it is taken over only while this view exists.
        context.setOkButtonOnClickListener(this);
        context.setOkButtonVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set on the activity's OK button.
        context.setOkButtonOnClickListener(null);
        context.setOkButtonVisibility(View.INVISIBLE);
        super.onDestroyView();
    }

    private void findView() {
        view = inflater.inflate(R.layout.fragment_setting_params_alarm, null);
        layout_setting_params_alarm_motion = view
                .findViewById(R.id.layout_setting_params_alarm_motion);
        layout_setting_params_alarm_sound = view
                .findViewById(R.id.layout_setting_params_alarm_sound);
        layout_setting_params_alarm_io = view
                .findViewById(R.id.layout_setting_params_alarm_io);
        layout_setting_params_alarm_other = view
                .findViewById(R.id.layout_setting_params_alarm_other);
        tv_setting_params_alarm_motion = (TextView) view.findViewById(R.id.tv_setting_params_alarm_motion);
        tv_setting_params_alarm_sound = (TextView) view.findViewById(R.id.tv_setting_params_alarm_sound);
        tv_setting_params_alarm_io = (TextView) view.findViewById(R.id.tv_setting_params_alarm_io);
        tv_setting_params_alarm_other = (TextView) view
                .findViewById(R.id.tv_setting_params_alarm_other);
    }

    private void setListener() {
        layout_setting_params_alarm_motion.setOnClickListener(this);
        layout_setting_params_alarm_sound.setOnClickListener(this);
        layout_setting_params_alarm_io.setOnClickListener(this);
        layout_setting_params_alarm_other.setOnClickListener(this);
    }

    private void initData() {
        items = new String[]{getString(R.string.setting_alarm_close),
                getString(R.string.setting_alarm_low),
                getString(R.string.setting_alarm_middle),
                getString(R.string.setting_alarm_high)};
        new ProgressAsynTask<Void, Void, Void>(context,
                R.string.setting_getting_now) {

            @Override
            protected Void doInBackground(Void... params) {
                cloudAlarmInfo = manager
                        .getCloudAlarmInfo(camera.getSn());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A fresh object keeps the dialogs and the OK button usable after a failed load.
                if (cloudAlarmInfo == null) {
                    cloudAlarmInfo = new JNI.CloudAlarmInfo();
                    Toast.makeText(context, R.string.setting_getting_fail,
                            Toast.LENGTH_LONG).show();
                }
                setTextView();
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Each row shows items[0] when its open flag is not 1, otherwise items[level + 1]; for example
     * isOpenSound 1 with soundLevel 2 shows items[3]. A level must lie between 0 and 2 for the
     * index to fall inside items.
     */
    private void setTextView() {
        if (cloudAlarmInfo.isOpenMotion == 1) {
            tv_setting_params_alarm_motion
                    .setText(items[cloudAlarmInfo.motionLevel + 1]);
        } else {
            tv_setting_params_alarm_motion.setText(items[0]);
        }
        if (cloudAlarmInfo.isOpenSound == 1) {
            tv_setting_params_alarm_sound
                    .setText(items[cloudAlarmInfo.soundLevel + 1]);
        } else {
            tv_setting_params_alarm_sound.setText(items[0]);
        }
        if (cloudAlarmInfo.isOpenIO == 1) {
            tv_setting_params_alarm_io
                    .setText(items[cloudAlarmInfo.ioLevel + 1]);
        } else {
            tv_setting_params_alarm_io.setText(items[0]);
        }
        if (cloudAlarmInfo.isOpenOther == 1) {
            tv_setting_params_alarm_other
                    .setText(items[cloudAlarmInfo.otherLevel + 1]);
        } else {
            tv_setting_params_alarm_other.setText(items[0]);
        }
    }

    @Override
    public void onClick(View v) {
        // The rows are matched by reference because they were found in this fragment's own view.
        if (v == layout_setting_params_alarm_motion) {
            showMyDialog(R.string.setting_alarm_motion,
                    tv_setting_params_alarm_motion);
        } else if (v == layout_setting_params_alarm_sound) {
            showMyDialog(R.string.setting_alarm_sound,
                    tv_setting_params_alarm_sound);
        } else if (v == layout_setting_params_alarm_io) {
            showMyDialog(R.string.setting_alarm_io, tv_setting_params_alarm_io);
        } else if (v == layout_setting_params_alarm_other) {
            showMyDialog(R.string.setting_alarm_other,
                    tv_setting_params_alarm_other);
        } else if (v.getId() == R.id.bt_setting_title_ok) {
            onClickOk();
        }
    }

    /**
     * The title resource id both labels the dialog and, in the switch below, selects which fields
     * of cloudAlarmInfo change, so each title passed from onClick must match one of the cases.
     */
    private void showMyDialog(final int title, final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row text changes at once, but nothing reaches the camera until OK; for
                // example picking item 2 sets the open flag to 1 and the level to 1, which
                // setTextView would also show as items[2].
                textView.setText(items[which]);
                // item 0 turns the alarm off, the others map to level which - 1
                switch (title) {
                    case R.string.setting_alarm_motion:
                        if (which == 0) {
                            cloudAlarmInfo.isOpenMotion = 0;
                        } else {
                            cloudAlarmInfo.isOpenMotion = 1;
                            cloudAlarmInfo.motionLevel = which - 1;
                        }
                        break;
                    case R.string.setting_alarm_sound:
                        if (which == 0) {
                            cloudAlarmInfo.isOpenSound = 0;
                        } else {
                            cloudAlarmInfo.isOpenSound = 1;
                            cloudAlarmInfo.soundLevel = which - 1;
                        }
                        break;
                    case R.string.setting_alarm_io:
                        if (which == 0) {
                            cloudAlarmInfo.isOpenIO = 0;
                        } else {
                            cloudAlarmInfo.isOpenIO = 1;
                            cloudAlarmInfo.ioLevel = which - 1;
                        }
                        break;
                    case R.string.setting_alarm_other:
                        if (which == 0) {
                            cloudAlarmInfo.isOpenOther = 0;
                        } else {
                            cloudAlarmInfo.isOpenOther = 1;
                            cloudAlarmInfo.otherLevel = which - 1;
                        }
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the whole cloudAlarmInfo, with every edit made since the load, in one call on a worker
     * thread.
     */
    private void onClickOk() {
        new ProgressAsynTask<Void, Void, Boolean>(context,
                R.string.setting_setting_now) {

            @Override
            protected Boolean doInBackground(Void... params) {
                return manager.setCloudAlarmInfo(
                        camera.getSn(), cloudAlarmInfo);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The result only picks the toast; the edited values stay in cloudAlarmInfo either
                // way, so pressing OK again resends them.
                if (result) {
                    Toast.makeText(context, R.string.setting_ok,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.setting_fail,
                            Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }

        }.execute();
    }
}
