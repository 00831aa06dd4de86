/*
 * Shows and edits a camera's clock settings: it loads the device's time, time zone and time mode
 * in the background, lets the user pick a zone, a mode and that mode's values, and sends the
 * result back when the host activity's OK button is pressed. The field timeMode (1 keep current, 2
 * manual, 3 phone sync, 4 NTP) drives everything: the show...Layout methods set it and rearrange
 * rows three to five, onTouch routes taps by it, and onClickOk builds the request from it. Two
 * worker threads tick displayed clocks once per second and post text through the Handler, and both
 * stop when isShowTime is cleared in onDestroyView. Results must be loaded by init before OK is
 * meaningful, since the zone index, mode, set time and interval all come from that load or from
 * later user picks.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.TimeZone;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import spider.szc.JNI;

/**
 * onClick serves only the activity's OK button, which init registers, while onTouch serves the tap
 * targets registered in setListener.
 */
public class SettingParamsTimeFragment extends Fragment implements
        View.OnClickListener, View.OnTouchListener {
    public static final String TAG = SettingParamsTimeFragment.class
            .getSimpleName();

    private View view;
    private EditText et_setting_parameters_time_now;
    private EditText et_setting_parameters_time_timezone;
    private EditText et_setting_parameters_time_three;
    private EditText et_setting_parameters_time_four;
    private EditText et_setting_parameters_time_five;
    private TextView tv_setting_parameters_time_three;
    private TextView tv_setting_parameters_time_four;
    private TextView tv_setting_parameters_time_five;
    private View layout_setting_parameters_time_timezone;
    private View layout_setting_parameters_time_three;
    private View layout_setting_parameters_time_four;
    private View layout_setting_parameters_time_five;

    private LayoutInflater inflater;
    private SettingActivity context;
    private Camera camera;
    private ConnectManager manager;
    /**
     * Written by the loading task's background step and read in its onPostExecute on the main
     * thread.
     */
    private JNI.TimeInfo timeInfo;
    /**
     * Index into timeZoneList, first from the device and later from the zone dialog; it is sent as
     * is in onClickOk.
     */
    private int timeArea;
    private List<TimeZone> timeZoneList;

    // 0/1: keep current, 2: set manually, 3: sync with the phone, 4: NTP
    private int timeMode = 0;
    /**
     * Read by the two clock threads and written on the main thread, so volatile makes a clear in
     * onDestroyView visible to their loops.
     */
    private volatile boolean isShowTime;
    /**
     * Date and time for manual mode: copied from the device in mode 2, or filled by the picker
     * dialog; showManualSetupLayout replaces it with a fresh DateTime.
     */
    private JNI.DateTime setTime;
    /**
     * NTP sync interval in hours, one of 1, 2, 12 or 24 when picked from the menu, or the device's
     * value; checkIsOk rejects it while it is zero or less.
     */
    private int interval;

    /**
     * Message codes for the handler; the clock threads use MSG_SET_TIME_TEXT and
     * MSG_SET_FIVE_TIME_TEXT, and the layout methods use MSG_SET_VISIBILITY.
     */
    private final int MSG_SET_VISIBILITY = 0;
    private final int MSG_SET_TEXT = 1;
    private final int MSG_SET_TIME_TEXT = 2;
    private final int MSG_SET_FIVE_TIME_TEXT = 3;
    private final int MSG_SHOW_TOAST = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the host to be a SettingActivity; any other host throws
        // ClassCastException here.
        context = (SettingActivity) getActivity();
        inflater = context.getLayoutInflater();
        manager = ConnectManager.getInstance();
        // The camera is looked up by the "sn" extra of the host's intent, and its sn is passed to
        // every get and set call below.
        camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
        timeZoneList = TimeZone.getTimeZones(context);
        // The view tree is inflated once here rather than in onCreateView, so the same widgets and
        // listeners persist across view re-creation.
        finView();
        setListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs each time the view is created, so the OK button is shown and the device data
        // reloaded; onDestroyView undoes the button setup.
        init();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag ends both clock loops within about one tick, because each checks it
        // before posting again.
        isShowTime = false;
        context.setOkButtonVisibility(View.INVISIBLE);
        context.setOkButtonOnClickListener(null);
        super.onDestroyView();
    }

    private void finView() {
        // Inflated without a parent; the view is attached only when onCreateView returns it.
        view = inflater.inflate(R.layout.fragment_setting_params_time, null);
        et_setting_parameters_time_now = (EditText) view
                .findViewById(R.id.et_setting_time_now);
        et_setting_parameters_time_timezone = (EditText) view
                .findViewById(R.id.et_setting_time_timezone);
        et_setting_parameters_time_three = (EditText) view
                .findViewById(R.id.et_setting_time_three);
        et_setting_parameters_time_four = (EditText) view
                .findViewById(R.id.et_setting_time_four);
        et_setting_parameters_time_five = (EditText) view
                .findViewById(R.id.et_setting_time_five);
        tv_setting_parameters_time_three = (TextView) view
                .findViewById(R.id.tv_setting_time_three);
        tv_setting_parameters_time_four = (TextView) view
                .findViewById(R.id.tv_setting_time_four);
        tv_setting_parameters_time_five = (TextView) view
                .findViewById(R.id.tv_setting_time_five);
        layout_setting_parameters_time_timezone = view
                .findViewById(R.id.layout_setting_time_timezone);
        layout_setting_parameters_time_three = view
                .findViewById(R.id.layout_setting_time_three);
        layout_setting_parameters_time_four = view
                .findViewById(R.id.layout_setting_time_four);
        layout_setting_parameters_time_five = view
                .findViewById(R.id.layout_setting_time_five);
    }

    private void setListener() {
        // Only the zone, row three and row five get the touch listener; row four, the NTP server,
        // stays an ordinary editable field.
        et_setting_parameters_time_timezone.setOnTouchListener(this);
        layout_setting_parameters_time_timezone.setOnTouchListener(this);
        et_setting_parameters_time_three.setOnTouchListener(this);
        layout_setting_parameters_time_three.setOnTouchListener(this);
        et_setting_parameters_time_five.setOnTouchListener(this);
        layout_setting_parameters_time_five.setOnTouchListener(this);
    }

    private void init() {
        context.setOkButtonVisibility(View.VISIBLE);
        context.setOkButtonOnClickListener(this);
        // While loading, rows three and four are hidden and timeMode is 1, so a tap on row five
        // opens the mode menu.
        showKeepCurrentSettingLayout();
        // The device query runs off the main thread; onPostExecute then fills the screen on the
        // main thread.
        new ProgressAsynTask<Void, Void, Boolean>(context,
                R.string.setting_getting_now) {
            protected Boolean doInBackground(Void... params) {
                timeInfo = manager.getTimeInfo(camera.getSn());
                // A null result from the manager is treated as a failed load.
                return timeInfo != null ? true : false;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    setDataToScreen(timeInfo);
                } else {
                    Toast.makeText(context, R.string.setting_getting_fail,
                            Toast.LENGTH_LONG).show();
                    // Hiding OK after a failed load stops the user from sending settings built
                    // from defaults.
                    context.setOkButtonVisibility(View.INVISIBLE);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Fills the widgets from the device's TimeInfo and starts the device clock thread.
     */
    private void setDataToScreen(JNI.TimeInfo timeInfo) {
        // Set before the phone-time and clock threads below start; onDestroyView clears it.
        isShowTime = true;
        timeArea = timeInfo.getTimeArea();
        // The device's area number is used directly as the list index, so it must fall within
        // timeZoneList.
        et_setting_parameters_time_timezone.setText(timeZoneList.get(timeArea)
                .getTimeZone());
        timeMode = timeInfo.getTimeMode();
        // Modes 0 and 1 both show the keep-current layout, which leaves timeMode at 1.
        if (0 == timeMode) {
            showKeepCurrentSettingLayout();
        } else if (1 == timeMode) {
            showKeepCurrentSettingLayout();
        } else if (2 == timeMode) {
            showManualSetupLayout();
            // Must follow showManualSetupLayout, which replaces setTime with an empty DateTime; in
            // the other order the device's time would be lost.
            setTime = timeInfo.getSetTime();
            et_setting_parameters_time_five.setText(getNowFormatTime(setTime.getYear(), setTime.getMon(),
                    setTime.getDay(), setTime.getHour(), setTime.getMin(),
                    setTime.getSec()));
        } else if (3 == timeMode) {
            showSynchronismTimeLayout();
        } else if (4 == timeMode) {
            // Assigned before showNTPLayout so that its row five shows the device's interval.
            interval = timeInfo.getInterval();
            showNTPLayout();
            // Set after showNTPLayout, which clears the server field.
            et_setting_parameters_time_four.setText(timeInfo.getTimeServer());
            et_setting_parameters_time_five
                    .setText(interval
                            + getString(R.string.setting_parameters_time_interval_hour));
        }

        JNI.DateTime nowTime = timeInfo.getNowTime();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based while the device's are not, so device month 3 becomes
        // Calendar month 2.
        cal.set(nowTime.getYear(), nowTime.getMon() - 1, nowTime.getDay(),
                nowTime.getHour(), nowTime.getMin(), nowTime.getSec());
        final long timeMills = cal.getTimeInMillis();
        // Ticks a local copy of the device time forward rather than polling the device, so the
        // display drifts from the device's own clock.
        new Thread() {
            @Override
            public void run() {
                long nowTime = timeMills;
                while (isShowTime) {
                    // The step comes before the first post, so the first displayed value is the
                    // device time plus one second.
                    nowTime = nowTime + 1000;
                    String time = getNowFormatTime(new Date(nowTime));
                    // Widgets may only be touched on the main thread, so the text goes through the
                    // handler.
                    handler.sendMessage(handler.obtainMessage(MSG_SET_TIME_TEXT,
                            time));
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Only the OK button id is handled; other views are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_setting_title_ok:
                onClickOk();
                break;
        }
    }

    private void onClickOk() {
        // Starts from defaults (empty times, empty server, zero interval) that each mode overrides
        // only where needed.
        final JNI.TimeInfo userSetting = new JNI.TimeInfo();
        userSetting.setNowTime(new JNI.DateTime());
        userSetting.setTimeMode(timeMode);
        userSetting.setTimeArea(timeArea);
        userSetting.setSetTime(new JNI.DateTime());
        userSetting.setTimeServer("");
        // The GMT text is taken from the zone field as shown, which matches timeArea after a pick
        // in the zone dialog.
        userSetting.setGmtInfo(et_setting_parameters_time_timezone.getText()
                .toString().trim());
        userSetting.setInterval(0);
        if (0 == timeMode) {
        } else if (1 == timeMode) {
        } else if (2 == timeMode) {
            userSetting.setTimeMode(2);
            // Sends whatever setTime holds: the device's time, the picker's choice, or an empty
            // DateTime if nothing was picked after switching to manual.
            userSetting.setSetTime(setTime);
        } else if (3 == timeMode) {
            // the phone's current time is sent as a manual setting
            userSetting.setTimeMode(2);
            // The phone's time is read at the moment OK is pressed, not the last value the sync
            // row showed.
            userSetting.setSetTime(JNI.DateTime.getDateTime(System.currentTimeMillis()));
        } else if (4 == timeMode) {
            String timeServer = et_setting_parameters_time_four.getText()
                    .toString().trim();
            // The check reads the interval loaded from the device or picked in the interval menu.
            if (!checkIsOk(timeServer)) {
                Toast.makeText(context, R.string.input_error, Toast.LENGTH_SHORT).show();
                return;
            }
            userSetting.setTimeServer(timeServer);
            userSetting.setInterval(interval);
        }
        // The dialog shows on the main thread before the send, and it is dismissed once the result
        // toast is raised.
        new AsyncTask<JNI.TimeInfo, Void, Boolean>() {
            private ProgressDialog progressDlg;

            protected void onPreExecute() {
                progressDlg = new ProgressDialog(context);
                progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDlg.setIndeterminate(false);
                progressDlg.setCanceledOnTouchOutside(false);
                progressDlg.setMessage(getString(R.string.setting_setting));
                progressDlg.show();
                super.onPreExecute();
            }

            protected Boolean doInBackground(JNI.TimeInfo... params) {
                // params[0] is the userSetting passed to execute.
                return manager.setTimeInfo(camera.getSn(), params[0]);
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(context, R.string.setting_ok,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.setting_fail,
                            Toast.LENGTH_SHORT).show();
                }
                progressDlg.dismiss();
                super.onPostExecute(result);
            }
        }.execute(userSetting);
    }

    /**
     * Returns true when the input passes. The server must contain a dot that is neither first nor
     * last, and interval must be positive. For example "pool.ntp.org" passes, while "ntp", ".org"
     * and "org." fail.
     */
    private boolean checkIsOk(String server) {
        boolean result = true;
        if (!server.contains(".")) {
            result = false;
        }
        if (server.startsWith(".") || server.endsWith(".")) {
            result = false;
        }
        if (interval <= 0) {
            result = false;
        }
        return result;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled; every other action falls through and returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == layout_setting_parameters_time_timezone
                    || v == et_setting_parameters_time_timezone) {
                // The zone row works in every mode, so it is checked before the mode branches.
                onTouchTimeZone();
                return true;
            } else if (timeMode == 0 || timeMode == 1) {
                // In keep-current mode row three is hidden, so row five opens the mode menu
                // instead.
                if (v == et_setting_parameters_time_five
                        || v == layout_setting_parameters_time_five) {
                    showModeMenu();
                }
                // Each mode branch returns true even when the view is not one of its targets, so
                // the view's own touch handling never sees the down event and focus or the
                // keyboard does not open.
                return true;
            } else if (timeMode == 2) {
                if (v == et_setting_parameters_time_three
                        || v == layout_setting_parameters_time_three) {
                    showModeMenu();
                } else if (v == et_setting_parameters_time_five
                        || v == layout_setting_parameters_time_five) {
                    // In manual mode row five opens the date and time picker.
                    showTimeDialog();
                }
                return true;
            } else if (timeMode == 3) {
                if (v == et_setting_parameters_time_three
                        || v == layout_setting_parameters_time_three) {
                    showModeMenu();
                }
                return true;
            } else if (timeMode == 4) {
                if (v == et_setting_parameters_time_three
                        || v == layout_setting_parameters_time_three) {
                    showModeMenu();
                } else if (v == et_setting_parameters_time_five
                        || v == layout_setting_parameters_time_five) {
                    // In NTP mode row five opens the interval menu.
                    showTimeIntervalMenu();
                }
                return true;
            }
        }
        return false;
    }

    private void onTouchTimeZone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_parameters_time_timezone);
        View view = inflater.inflate(R.layout.dialog_setting_time_timezone,
                null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        ListView listView = (ListView) view
                .findViewById(R.id.lv_setting_time_timezone);
        listView.setAdapter(new MyAdapter());
        // Scrolls to the current zone so the user sees where the selection stands.
        listView.smoothScrollToPosition(timeArea);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List positions equal indexes in timeZoneList, because the adapter maps position
                // to list index one to one.
                timeArea = position;
                et_setting_parameters_time_timezone.setText(timeZoneList.get(
                        timeArea).getTimeZone());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Backs the zone dialog's list, one row per entry in timeZoneList, showing the area and the
     * zone code.
     */
    private class MyAdapter extends BaseAdapter {
        public int getCount() {
            return timeZoneList.size();
        }

        public Object getItem(int position) {
            return timeZoneList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows and their cached TextViews, inflating only when no recycled
            // view is given.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.view_setting_time_timezone_items, null);
                holder.timeZone = (TextView) convertView
                        .findViewById(R.id.tv_setting_time_timezone_code);
                holder.area = (TextView) convertView
                        .findViewById(R.id.tv_setting_time_timezone_zone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TimeZone timeZone = timeZoneList.get(position);
            holder.area.setText(timeZone.getArea());
            // The first entry's code is left blank; only its area text shows.
            if (position == 0) {
                holder.timeZone.setText("");
            } else {
                holder.timeZone.setText(timeZone.getTimeZone());
            }
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView timeZone;
        public TextView area;
    }

    /**
     * A new formatter per call means the two clock threads never share one SimpleDateFormat, which
     * is not thread-safe.
     */
    private String getNowFormatTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    private String getNowFormatTime(int year, int mon, int day, int hour,
                                    int min, int sec) {
        // Pads every field but the year to two digits, so month 3 and minute 7 print as "03" and
        // "07".
        return String.format("%d-%02d-%02d %02d:%02d:%02d", year, mon, day,
                hour, min, sec);
    }

    private void showModeMenu() {
        // Three choices in order: manual, phone sync, NTP.
        final String[] items = {
                context.getString(R.string.setting_parameters_time_mode_manual),
                context.getString(R.string.setting_parameters_time_mode_synchronism),
                context.getString(R.string.setting_parameters_time_mode_ntp)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_parameters_time_mode);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Incrementing which maps the item indexes 0, 1, 2 to branches 1, 2, 3, so tapping
                // NTP at index 2 opens the NTP layout.
                which++;
                if (which == 0) {
                    showKeepCurrentSettingLayout();
                } else if (which == 1) {
                    showManualSetupLayout();
                } else if (which == 2) {
                    showSynchronismTimeLayout();
                } else if (which == 3) {
                    showNTPLayout();
                }
            }
        });
        builder.show();
    }

    private void showKeepCurrentSettingLayout() {
        timeMode = 1;
        // Visibility changes go through the handler and apply after the current message, while the
        // setText calls below apply at once.
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.GONE, 0, layout_setting_parameters_time_three));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.GONE, 0, layout_setting_parameters_time_four));
        tv_setting_parameters_time_five
                .setText(R.string.setting_parameters_time_mode);
        // Row five stays visible here and acts as the button that opens the mode menu.
        et_setting_parameters_time_five.setText("");
    }

    private void showManualSetupLayout() {
        timeMode = 2;
        // A fresh DateTime clears any earlier pick, so manual mode starts empty until the picker
        // fills it.
        setTime = new JNI.DateTime();
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_three));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.GONE, 0, layout_setting_parameters_time_four));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_five));
        tv_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode);
        et_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode_manual);
        tv_setting_parameters_time_five
                .setText(R.string.setting_parameters_time_mode_manual_time);
        // Cleared so the hint shows until a time is picked.
        et_setting_parameters_time_five.setText("");
        et_setting_parameters_time_five
                .setHint(R.string.setting_parameters_time_mode_manual_select);
    }

    private void showTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_setting_time, null);
        final DatePicker datePicker = (DatePicker) view
                .findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view
                .findViewById(R.id.time_picker);
        builder.setView(view);
        // The pickers start at the phone's current time, not at setTime or the device's clock.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        builder.setTitle(R.string.setting_parameters_time_mode_manual_select);
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setTime.setYear(datePicker.getYear());
                        // DatePicker months are zero-based like Calendar's, so one is added to
                        // match the device's numbering used in setDataToScreen.
                        setTime.setMon(datePicker.getMonth() + 1);
                        setTime.setDay(datePicker.getDayOfMonth());
                        setTime.setHour(timePicker.getCurrentHour());
                        setTime.setMin(timePicker.getCurrentMinute());
                        // The picker has no seconds, so they are always sent as zero.
                        setTime.setSec(0);
                        StringBuffer sb = new StringBuffer();
                        sb.append(String.format("%d-%02d-%02d %02d:%02d:%02d",
                                setTime.getYear(), setTime.getMon(),
                                setTime.getDay(), setTime.getHour(),
                                setTime.getMin(), setTime.getSec()));
                        et_setting_parameters_time_five.setText(sb);
                    }
                }).show();
    }

    private void showSynchronismTimeLayout() {
        timeMode = 3;
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_three));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.GONE, 0, layout_setting_parameters_time_four));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_five));
        tv_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode);
        et_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode_synchronism);
        tv_setting_parameters_time_five
                .setText(R.string.setting_parameters_time_mode_synchronism_mobile);
        // A placeholder until the first tick of the thread below replaces it.
        et_setting_parameters_time_five.setText(" ");
        // Each call starts a new thread, which shows the phone's time in row five once per second.
        new Thread() {
            @Override
            public void run() {
                // The loop ends when the view is destroyed or when another mode replaces phone
                // sync.
                while (isShowTime && timeMode == 3) {
                    String time = getNowFormatTime(new Date());
                    handler.sendMessage(handler.obtainMessage(
                            MSG_SET_FIVE_TIME_TEXT, time));
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void showNTPLayout() {
        timeMode = 4;
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_three));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_four));
        handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
                View.VISIBLE, 0, layout_setting_parameters_time_five));
        tv_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode);
        et_setting_parameters_time_three
                .setText(R.string.setting_parameters_time_mode_ntp);
        // Row five picks the sync interval; it stays empty until one is loaded or picked.
        tv_setting_parameters_time_five
                .setText(R.string.setting_parameters_time_interval);
        // An interval of 12 shows as "12" followed by the hour suffix; with no valid interval the
        // row stays empty.
        et_setting_parameters_time_five.setText(interval > 0 ? interval
                + getString(R.string.setting_parameters_time_interval_hour) : "");
        tv_setting_parameters_time_four
                .setText(R.string.setting_parameters_time_server);
        // The server field is cleared, so callers that show a device value must set it after this
        // call.
        et_setting_parameters_time_four.setText("");
        et_setting_parameters_time_four
                .setHint(R.string.setting_parameters_time_server_hint);
    }

    private void showTimeIntervalMenu() {
        // The four items map by index to intervals of 1, 2, 12 and 24 hours in the listener below.
        final String[] items = {context
                .getString(R.string.setting_parameters_time_interval_hour_1),
                context.getString(R.string.setting_parameters_time_interval_hour_2),
                context.getString(R.string.setting_parameters_time_interval_hour_12),
                context.getString(R.string.setting_parameters_time_interval_hour_24)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_parameters_time_mode);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    interval = 1;
                } else if (1 == which) {
                    interval = 2;
                } else if (2 == which) {
                    interval = 12;
                } else if (3 == which) {
                    interval = 24;
                }
                // The row shows the chosen hours with the hour suffix, and onClickOk later sends
                // the same interval value.
                et_setting_parameters_time_five
                        .setText(interval
                                + getString(R.string.setting_parameters_time_interval_hour));
            }
        }).show();
    }

    /**
     * Applies UI updates posted by the worker threads and the layout methods, one per message, on
     * the handler's looper thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_VISIBILITY:
                    ((View) msg.obj).setVisibility(msg.arg1);
                    break;
                case MSG_SET_TEXT:
                    ((TextView) msg.obj).setText(msg.arg1);
                    break;
                case MSG_SET_TIME_TEXT:
                    et_setting_parameters_time_now.setText((String) msg.obj);
                    break;
                case MSG_SET_FIVE_TIME_TEXT:
                    et_setting_parameters_time_five.setText((String) msg.obj);
                    break;
                case MSG_SHOW_TOAST:
                    // A toast takes literal text from obj when present, and otherwise a string
                    // resource id from arg1.
                    if (msg.obj == null) {
                        Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };
}
