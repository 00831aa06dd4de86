/*
 * Edits one SD card recording schedule, or builds a new one, from the list handed over through the
 * app's transfer data under the keys "sn", "position" and "list". A negative position means add: a
 * fresh plan covering 00:00 to 23:59 is created, and only the OK button commits it by appending it
 * to the list. A position of zero or more edits that list element in place, with OK hidden and
 * leaving by back (title button or back key) writing the changes. The time text views hold the
 * chosen times as "HH:mm" text; the picker dialogs write that text and saving parses it back, so
 * both sides must keep that shape.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;

import java.util.List;

import spider.szc.JNI;

public class SettingSdcardPlanActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_title_back;
    private Button btn_title_ok;

    /**
     * Plans taken from transfer data under "list"; in edit mode the plan at position is one of its
     * elements, and in add mode a new plan is appended here on save.
     */
    private List<JNI.SDCardRecordPlan> list;
    private TextView tv_title;
    private TextView tv_setting_sdcard_plan_modify_start_time;
    private TextView tv_setting_sdcard_plan_modify_end_time;
    /**
     * The plan being edited: the list element itself when position >= 0, so saving changes that
     * object's fields directly, or a new object when adding.
     */
    private JNI.SDCardRecordPlan plan;
    private View layout_setting_sdcard_plan_modify_start_time;
    private View layout_setting_sdcard_plan_modify_end_time;
    private View layout_setting_sdcard_plan_modify_sunday;
    private View layout_setting_sdcard_plan_modify_monday;
    private View layout_setting_sdcard_plan_modify_tuesday;
    private View layout_setting_sdcard_plan_modify_wednesday;
    private View layout_setting_sdcard_plan_modify_thursday;
    private View layout_setting_sdcard_plan_modify_friday;
    private View layout_setting_sdcard_plan_modify_saturday;

    /**
     * These checkboxes only change through their row's click handler below, which flips them;
     * onClickOk reads their state when saving.
     */
    private CheckBox cb_setting_sdcard_plan_modify_sunday;
    private CheckBox cb_setting_sdcard_plan_modify_monday;
    private CheckBox cb_setting_sdcard_plan_modify_tuesday;
    private CheckBox cb_setting_sdcard_plan_modify_wednesday;
    private CheckBox cb_setting_sdcard_plan_modify_thursday;
    private CheckBox cb_setting_sdcard_plan_modify_friday;
    private CheckBox cb_setting_sdcard_plan_modify_saturday;

    private ConnectManager manager;
    private String sn;
    /**
     * Index into list of the plan to edit, or negative to add a new plan; its sign picks the
     * title, whether OK is shown and whether back saves.
     */
    private int position;

    /**
     * Order matters: setListener needs the views found by findView, and initData fills those views
     * through showData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findView();
        setListener();
        initData();
    }

    private void findView() {
        // The layout is set first because every findViewById below looks up ids inside it.
        this.setContentView(R.layout.activity_setting_sdcard_plan_modify);

        btn_title_back = (Button) findViewById(R.id.bt_setting_sdcard_plan_title_back);
        btn_title_ok = (Button) findViewById(R.id.bt_setting_sdcard_plan_title_ok);
        tv_title = (TextView) findViewById(R.id.tv_setting_sdcard_plan_title);

        tv_setting_sdcard_plan_modify_start_time = (TextView) findViewById(R.id.tv_setting_sdcard_plan_modify_start_time);
        tv_setting_sdcard_plan_modify_end_time = (TextView) findViewById(R.id.tv_setting_sdcard_plan_modify_end_time);

        layout_setting_sdcard_plan_modify_start_time = findViewById(R.id.layout_setting_sdcard_plan_modify_start_time);
        layout_setting_sdcard_plan_modify_end_time = findViewById(R.id.layout_setting_sdcard_plan_modify_end_time);

        layout_setting_sdcard_plan_modify_sunday = findViewById(R.id.layout_setting_sdcard_plan_modify_sunday);
        layout_setting_sdcard_plan_modify_monday = findViewById(R.id.layout_setting_sdcard_plan_modify_monday);
        layout_setting_sdcard_plan_modify_tuesday = findViewById(R.id.layout_setting_sdcard_plan_modify_tuesday);
        layout_setting_sdcard_plan_modify_wednesday = findViewById(R.id.layout_setting_sdcard_plan_modify_wednesday);
        layout_setting_sdcard_plan_modify_thursday = findViewById(R.id.layout_setting_sdcard_plan_modify_thursday);
        layout_setting_sdcard_plan_modify_friday = findViewById(R.id.layout_setting_sdcard_plan_modify_friday);
        layout_setting_sdcard_plan_modify_saturday = findViewById(R.id.layout_setting_sdcard_plan_modify_saturday);

        cb_setting_sdcard_plan_modify_sunday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_sunday);
        cb_setting_sdcard_plan_modify_monday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_monday);
        cb_setting_sdcard_plan_modify_tuesday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_tuesday);
        cb_setting_sdcard_plan_modify_wednesday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_wednesday);
        cb_setting_sdcard_plan_modify_thursday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_thursday);
        cb_setting_sdcard_plan_modify_friday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_friday);
        cb_setting_sdcard_plan_modify_saturday = (CheckBox) findViewById(R.id.cb_setting_sdcard_plan_modify_saturday);
    }

    private void setListener() {
        btn_title_back.setOnClickListener(this);
        btn_title_ok.setOnClickListener(this);

        layout_setting_sdcard_plan_modify_start_time.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_end_time.setOnClickListener(this);

        // Listeners go on the whole day rows rather than on the checkboxes, so a tap anywhere on a
        // row toggles that day.
        layout_setting_sdcard_plan_modify_sunday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_monday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_tuesday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_wednesday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_thursday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_friday.setOnClickListener(this);
        layout_setting_sdcard_plan_modify_saturday.setOnClickListener(this);
    }

    private void initData() {
        manager = ConnectManager.getInstance();
        sn = (String) app.getTransferData("sn");
        // The value must be present: casting a missing (null) value to Integer and unboxing it
        // throws NullPointerException.
        position = (Integer) app.getTransferData("position");
        list = (List<JNI.SDCardRecordPlan>) app.getTransferData("list");
        if (position < 0) {
            // Add mode: the default plan spans the whole day, 00:00 to 23:59, on channel 0 with
            // weekInfo 0, and OK is shown so the user commits it explicitly.
            plan = new JNI.SDCardRecordPlan();
            plan.channel = 0;
            plan.weekInfo = 0;
            // This ADD action is replaced by PLAN_ACTION_OPEN in onClickOk just before the plan is
            // appended to the list.
            plan.planAction = JNI.PLAN_ACTION_ADD;
            plan.from = new JNI.DateTime(0, 0, 0, 0, 0, 0);
            plan.to = new JNI.DateTime(0, 0, 0, 23, 59, 0);
            tv_title.setText(R.string.setting_sdcard_plan_add_plan);
            btn_title_ok.setVisibility(View.VISIBLE);
        } else {
            // Edit mode works on the list element itself; OK is hidden because onClickBack saves
            // on leaving.
            plan = list.get(position);
            tv_title.setText(R.string.setting_sdcard_plan_modify_plan);
            btn_title_ok.setVisibility(View.INVISIBLE);
        }

        showData();
    }

    private void showData() {
        // Hour and minute are shown as two-digit, colon-separated text, e.g. hour 9 and minute 5
        // give "09:05"; onClickOk and the time dialogs split this text on ':' and parse both
        // halves.
        tv_setting_sdcard_plan_modify_start_time.setText(new StringBuilder().append(String.format("%1$02d", plan.from.hour)).append(":").append(String.format("%1$02d", plan.from.min)).toString());
        tv_setting_sdcard_plan_modify_end_time.setText(new StringBuilder().append(String.format("%1$02d", plan.to.hour)).append(":").append(String.format("%1$02d", plan.to.min)).toString());

        // The flags are read Monday first: index 0 is Monday and index 6 is Sunday, the same order
        // onClickOk uses when writing them back.
        boolean[] weekInfo = plan.getWeekInfoByBoolean();

        cb_setting_sdcard_plan_modify_monday.setChecked(weekInfo[0]);
        cb_setting_sdcard_plan_modify_tuesday.setChecked(weekInfo[1]);
        cb_setting_sdcard_plan_modify_wednesday.setChecked(weekInfo[2]);
        cb_setting_sdcard_plan_modify_thursday.setChecked(weekInfo[3]);
        cb_setting_sdcard_plan_modify_friday.setChecked(weekInfo[4]);
        cb_setting_sdcard_plan_modify_saturday.setChecked(weekInfo[5]);
        cb_setting_sdcard_plan_modify_sunday.setChecked(weekInfo[6]);
    }

    /**
     * Dispatches by view identity. OK saves and then always finishes, so when onClickOk refuses to
     * add a plan past the limit, the toast shows and the screen still closes without adding.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_title_back) {
            onClickBack();
        } else if (v == btn_title_ok) {
            onClickOk();
            finish();
        } else if (v == layout_setting_sdcard_plan_modify_start_time) {
            onClickStartTime();
        } else if (v == layout_setting_sdcard_plan_modify_end_time) {
            onClickEndTime();
        } else if (v == layout_setting_sdcard_plan_modify_sunday) {
            onClickSunday();
        } else if (v == layout_setting_sdcard_plan_modify_monday) {
            onClickMonday();
        } else if (v == layout_setting_sdcard_plan_modify_tuesday) {
            onClickTuesday();
        } else if (v == layout_setting_sdcard_plan_modify_wednesday) {
            onClickWednesday();
        } else if (v == layout_setting_sdcard_plan_modify_thursday) {
            onClickThursday();
        } else if (v == layout_setting_sdcard_plan_modify_friday) {
            onClickFriday();
        } else if (v == layout_setting_sdcard_plan_modify_saturday) {
            onClickSaturday();
        }
    }

    /**
     * Routes the hardware back key through onClickBack so edits are saved exactly as with the
     * title back button; returning true stops the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Back saves only in edit mode; in add mode the new plan is dropped, because only onClickOk
     * appends it to the list.
     */
    private void onClickBack() {
        if (position >= 0) {
            onClickOk();
        }
        finish();
    }

    private void onClickOk() {
        // Adding is capped at three plans: with a list of 2 the new plan is added and the size
        // becomes 3, with a list of 3 or more it is refused. Edits are never capped.
        if (list.size() >= 3 && position < 0) {
            Toast.makeText(context, R.string.setting_sdcard_plan_more, Toast.LENGTH_LONG).show();
            return;
        }
        String fromTime = tv_setting_sdcard_plan_modify_start_time.getText().toString().trim();
        String toTime = tv_setting_sdcard_plan_modify_end_time.getText().toString().trim();

        // Times come back from the displayed text, e.g. "07:30" splits to "07" and "30" and parses
        // to hour 7, minute 30; the date parts and seconds are always 0.
        String[] splitFromTime = fromTime.split(":");
        String[] splitToTime = toTime.split(":");

        plan.channel = 0;
        plan.from = new JNI.DateTime(0, 0, 0, Integer.parseInt(splitFromTime[0]), Integer.parseInt(splitFromTime[1]), 0);
        plan.to = new JNI.DateTime(0, 0, 0, Integer.parseInt(splitToTime[0]), Integer.parseInt(splitToTime[1]), 0);

        // Rebuilds the day flags in the same Monday-to-Sunday order that showData reads them in.
        boolean[] week = new boolean[7];
        week[0] = cb_setting_sdcard_plan_modify_monday.isChecked();
        week[1] = cb_setting_sdcard_plan_modify_tuesday.isChecked();
        week[2] = cb_setting_sdcard_plan_modify_wednesday.isChecked();
        week[3] = cb_setting_sdcard_plan_modify_thursday.isChecked();
        week[4] = cb_setting_sdcard_plan_modify_friday.isChecked();
        week[5] = cb_setting_sdcard_plan_modify_saturday.isChecked();
        week[6] = cb_setting_sdcard_plan_modify_sunday.isChecked();

        plan.setWeekInfoByBoolean(week);
        // Only a new plan is appended, marked PLAN_ACTION_OPEN; an edited plan is already in the
        // list and keeps its existing planAction.
        if (position < 0) {
            plan.planAction = JNI.PLAN_ACTION_OPEN;
            list.add(plan);
        }
    }

    /**
     * Seeds a 24-hour picker from the current start text and writes the pick back to that text
     * only on the positive button; closing the dialog any other way leaves the text, and so the
     * time saved later, unchanged.
     */
    private void onClickStartTime() {
        String start = tv_setting_sdcard_plan_modify_start_time.getText().toString().trim();
        String[] splitFromTime = start.split(":");

        View view = getLayoutInflater().inflate(R.layout.dialog_time_select, null);
        final TimePicker picker = (TimePicker) view.findViewById(R.id.time_picker);
        picker.setIs24HourView(true);
        picker.setCurrentHour(Integer.parseInt(splitFromTime[0]));
        picker.setCurrentMinute(Integer.parseInt(splitFromTime[1]));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_sdcard_plan_modify_start_time_tips);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same two-digit format as showData so onClickOk can parse it, e.g. 18 and 0
                // become "18:00".
                String time = new StringBuilder().append(String.format("%1$02d", picker.getCurrentHour())).append(":").append(String.format("%1$02d", picker.getCurrentMinute())).toString();
                tv_setting_sdcard_plan_modify_start_time.setText(time);
            }
        });
        builder.show();
    }

    /**
     * Works like onClickStartTime, but reads and writes the end time text.
     */
    private void onClickEndTime() {
        String end = tv_setting_sdcard_plan_modify_end_time.getText().toString().trim();
        String[] splitToTime = end.split(":");

        View view = getLayoutInflater().inflate(R.layout.dialog_time_select, null);
        final TimePicker picker = (TimePicker) view.findViewById(R.id.time_picker);
        picker.setIs24HourView(true);
        picker.setCurrentHour(Integer.parseInt(splitToTime[0]));
        picker.setCurrentMinute(Integer.parseInt(splitToTime[1]));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_sdcard_plan_modify_end_time_tips);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String time = new StringBuilder().append(String.format("%1$02d", picker.getCurrentHour())).append(":").append(String.format("%1$02d", picker.getCurrentMinute())).toString();
                tv_setting_sdcard_plan_modify_end_time.setText(time);
            }
        });
        builder.show();
    }

    /**
     * Each day handler flips its checkbox; the saved week is built from these states when
     * onClickOk runs.
     */
    private void onClickSunday() {
        cb_setting_sdcard_plan_modify_sunday.setChecked(!cb_setting_sdcard_plan_modify_sunday.isChecked());
    }

    private void onClickMonday() {
        cb_setting_sdcard_plan_modify_monday.setChecked(!cb_setting_sdcard_plan_modify_monday.isChecked());
    }

    private void onClickTuesday() {
        cb_setting_sdcard_plan_modify_tuesday.setChecked(!cb_setting_sdcard_plan_modify_tuesday.isChecked());
    }

    private void onClickWednesday() {
        cb_setting_sdcard_plan_modify_wednesday.setChecked(!cb_setting_sdcard_plan_modify_wednesday.isChecked());
    }

    private void onClickThursday() {
        cb_setting_sdcard_plan_modify_thursday.setChecked(!cb_setting_sdcard_plan_modify_thursday.isChecked());
    }

    private void onClickFriday() {
        cb_setting_sdcard_plan_modify_friday.setChecked(!cb_setting_sdcard_plan_modify_friday.isChecked());
    }

    private void onClickSaturday() {
        cb_setting_sdcard_plan_modify_saturday.setChecked(!cb_setting_sdcard_plan_modify_saturday.isChecked());
    }
}
