/*
 * Covers the parameter pages of the settings screen. Each test opens a page from the parameters
 * menu, changes values through rows, dialogs and text fields, presses OK, then reads the setting
 * back from the ConnectManager. The SD card plan tests also build the plan activity from the
 * intent the list started, fill its time dialogs and leave it, because Robolectric does not launch
 * started activities by itself. Failure cases check that bad input or an unreadable page shows its
 * toast and saves nothing.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.velravik.ipcpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import spider.szc.JNI;

/** Job 4: the parameter pages of the settings screen, each read from the camera, changed, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingParamsTest extends SettingTestBase {

    /**
     * Every page sits under the parameters row, so that row is clicked before the page row.
     */
    private void page(int row) {
        click(R.id.layout_setting_parameters);
        click(row);
    }

    private void touch(int id) {
        // These fields open their dialogs from a touch rather than a click, so a single
        // ACTION_DOWN is dispatched. The looper is then drained so that the dialog is showing
        // before dialog() looks it up.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    @Test
    public void qualityFrequencySceneOrientation() {
        page(R.id.layout_setting_parameters_quality);
        click(R.id.layout_setting_parameters_quality_hight);
        assertToast(R.string.setting_ok, ok());
        // Each page saves its own value with one OK press, and the stored value is checked before
        // moving to the next page.
        assertEquals(3, manager.getCamera(SN).getVideoQuality());
        click(R.id.layout_setting_parameters_frequency);
        click(R.id.layout_setting_parameters_frequency_60);
        assertToast(R.string.setting_ok, ok());
        assertEquals(1, manager.getFrequency(SN));
        click(R.id.layout_setting_parameters_scene);
        // Opening the scene page shows its marker and hides the frequency marker, so only the open
        // page's marker is visible.
        assertEquals(View.VISIBLE, view(R.id.iv_setting_parameters_scene).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_setting_parameters_frequency).getVisibility());
        click(R.id.layout_setting_parameters_scene_indoor);
        assertToast(R.string.setting_ok, ok());
        assertEquals(1, manager.getScene(SN));
        click(R.id.layout_setting_parameters_orientation);
        assertEquals(View.INVISIBLE, view(R.id.iv_setting_parameters_scene).getVisibility());
        click(R.id.layout_setting_parameters_orientation_all);
        assertToast(R.string.setting_ok, ok());
        assertEquals(3, manager.getOrientation(SN));
    }

    @Test
    public void chrominanceWithReset() {
        page(R.id.layout_setting_parameters_chrominance);
        assertEquals("50", text(R.id.tv_setting_chrominance_brightness));
        click(R.id.layout_setting_chrominance_brightness);
        AlertDialog d = dialog();
        SeekBar sb = d.findViewById(R.id.sb_dialog_setting_chrominance);
        sb.setProgress(80);
        // Calling the listener's onStopTrackingTouch by hand mimics a finished drag, since
        // setProgress by itself raises no tracking events.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        positive(d);
        assertToast(R.string.setting_ok, ok());
        assertEquals(80, manager.getVideoColor(SN).brightness);
        // Reset must restore the default. Brightness goes back from 80 to 50, the value shown when
        // the page opened.
        click(R.id.bt_setting_title_reset);
        assertToast(R.string.setting_ok, ok());
        assertEquals(50, manager.getVideoColor(SN).brightness);
    }

    @Test
    public void timeZoneAndModes() {
        page(R.id.layout_setting_parameters_time);
        touch(R.id.et_setting_time_timezone);
        ListView zones = dialog().findViewById(R.id.lv_setting_time_timezone);
        // Row 20 of the zone list shows as GMT+8 and is saved as time area 20, so the stored area
        // is the list position.
        zones.performItemClick(null, 20, 20);
        idle();
        assertEquals("GMT+8", text(R.id.et_setting_time_timezone));
        touch(R.id.et_setting_time_five); // the mode row in keep-current mode
        pick(2);
        type(R.id.et_setting_time_four, "ntp");
        // The server name "ntp" fails the check. A dotted name passes, yet OK still fails until an
        // interval is picked on the mode row that is now visible.
        assertToast(R.string.input_error, ok());
        type(R.id.et_setting_time_four, "time.example.org");
        assertToast(R.string.input_error, ok()); // no interval picked yet
        assertEquals(View.VISIBLE, view(R.id.layout_setting_time_five).getVisibility());
        touch(R.id.et_setting_time_five);
        pick(2);
        assertToast(R.string.setting_ok, ok());
        JNI.TimeInfo t = manager.getTimeInfo(SN);
        // The second pick of item 2 is saved as interval 12, with mode 4.
        assertEquals(20, t.getTimeArea());
        assertEquals(4, t.getTimeMode());
        assertEquals("time.example.org", t.getTimeServer());
        assertEquals(12, t.getInterval());
        // Item 0 of the third row makes the fifth row open a date and time dialog. Once that is
        // confirmed and saved, the mode reads 2 and the stored year is the chosen one.
        touch(R.id.et_setting_time_three);
        pick(0);
        touch(R.id.et_setting_time_five);
        AlertDialog d = dialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(2030, 4, 6);
        ((TimePicker) d.findViewById(R.id.time_picker)).setCurrentHour(7);
        positive(d);
        assertToast(R.string.setting_ok, ok());
        t = manager.getTimeInfo(SN);
        assertEquals(2, t.getTimeMode());
        assertEquals(2030, t.getNowTime().getYear());
        // Item 1 must reset the camera clock, so the stored year then equals this device's current
        // year.
        touch(R.id.et_setting_time_three);
        pick(1);
        assertToast(R.string.setting_ok, ok());
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), manager.getTimeInfo(SN).getNowTime().getYear());
        click(R.id.layout_setting_parameters_quality); // leaving the page stops its clock threads
        // Gives those threads time to end, and lets any callbacks they posted run before teardown.
        SystemClock.sleep(100);
        idle();
    }

    /**
     * Fills every field of the mail page. Only the receiver varies, so each check isolates one bad
     * input.
     */
    private void fillMail(String receiver) {
        type(R.id.et_setting_parameters_email_receiver, receiver);
        type(R.id.et_setting_parameters_email_server, "smtp.example.org");
        type(R.id.et_setting_parameters_email_username, "cam");
        type(R.id.et_setting_parameters_email_password, "mailpw");
        type(R.id.et_setting_parameters_email_sender, "cam@example.org");
        type(R.id.et_setting_parameters_email_port, "587");
    }

    @Test
    public void emailAlarm() {
        page(R.id.layout_setting_parameters_email);
        fillMail("me@example.org");
        // Item 2 of the encryption list is stored as encryption type 2.
        click(R.id.layout_setting_parameters_email_encrypt);
        pick(2);
        assertToast(R.string.setting_ok, ok());
        JNI.MailInfo m = manager.getMailInfo(SN);
        assertEquals("me@example.org", m.getReceiverAddr());
        assertEquals(587, m.getPort());
        assertEquals(2, m.getEncryptionType());
        // Leaving for another page and coming back must reload the saved receiver and port into
        // the fields.
        click(R.id.layout_setting_parameters_quality);
        click(R.id.layout_setting_parameters_email);
        assertEquals("me@example.org", text(R.id.et_setting_parameters_email_receiver));
        assertEquals("587", text(R.id.et_setting_parameters_email_port));
    }

    @Test
    public void emailInputChecks() {
        page(R.id.layout_setting_parameters_email);
        fillMail("not-an-address");
        assertToast(R.string.input_error, ok());
        fillMail("me@example.org");
        // Port 40000 is refused even with a valid receiver. The stored receiver is still empty, so
        // neither OK reached the camera.
        type(R.id.et_setting_parameters_email_port, "40000");
        assertToast(R.string.input_error, ok());
        assertEquals("", manager.getMailInfo(SN).getReceiverAddr());
    }

    @Test
    public void cloudAlarmLevels() {
        page(R.id.layout_setting_params_alarm);
        click(R.id.layout_setting_params_alarm_motion);
        // Both switches read open, and each level is the picked item minus one: motion item 3
        // gives level 2, and I/O item 1 gives level 0.
        pick(3);
        click(R.id.layout_setting_params_alarm_io);
        pick(1);
        assertToast(R.string.setting_ok, ok());
        JNI.CloudAlarmInfo a = manager.getCloudAlarmInfo(SN);
        assertEquals(1, a.isOpenMotion);
        assertEquals(2, a.motionLevel);
        assertEquals(1, a.isOpenIO);
        assertEquals(0, a.ioLevel);
    }

    /** Fills the plan screen the list just started (times, Monday ticked or unticked) and leaves it by button. */
    private void planScreen(int from, int to, int button) {
        // The list only starts the plan activity as an intent. Building it from that intent with
        // setup is what runs its screen.
        Intent started = shadowOf(act).getNextStartedActivity();
        SettingSdcardPlanActivity plan = Robolectric.buildActivity(SettingSdcardPlanActivity.class, started).setup().get();
        int[] hours = {from, to};
        int[] rows = {R.id.layout_setting_sdcard_plan_modify_start_time, R.id.layout_setting_sdcard_plan_modify_end_time};
        // Start time first, then end time. Each row opens a time dialog that is set to the given
        // hour and minute 0, then confirmed.
        for (int i = 0; i < 2; i++) {
            plan.findViewById(rows[i]).performClick();
            AlertDialog d = dialog();
            TimePicker p = d.findViewById(R.id.time_picker);
            p.setCurrentHour(hours[i]);
            p.setCurrentMinute(0);
            positive(d);
        }
        // One click toggles Monday. A new plan therefore gets it ticked, and an edited plan that
        // had it loses it, which the week mask 0 check later relies on.
        plan.findViewById(R.id.layout_setting_sdcard_plan_modify_monday).performClick();
        plan.findViewById(button).performClick();
        idle();
        assertTrue(plan.isFinishing());
    }

    private void addPlan(int from, int to) {
        click(R.id.btn_setting_params_sdcard_add);
        planScreen(from, to, R.id.bt_setting_sdcard_plan_title_ok);
    }

    private List<JNI.SDCardRecordPlan> plans() {
        List<JNI.SDCardRecordPlan> out = new ArrayList<>();
        // The manager fills the list it is given, so a new list is passed on every call.
        manager.getSDCardRecordPlan(SN, out);
        return out;
    }

    @Test
    public void sdcardPlansAddSwitchDelete() {
        page(R.id.layout_setting_params_sdcard);
        addPlan(8, 17);
        assertToast(R.string.setting_ok, ok());
        JNI.SDCardRecordPlan p = plans().get(0);
        assertEquals(8, p.from.hour);
        assertEquals(17, p.to.hour);
        assertTrue(p.getWeekInfoByBoolean()[0]);
        assertEquals(JNI.PLAN_ACTION_OPEN, p.planAction);
        ListView list = view(R.id.lv_setting_params_sdcard_plan);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows zero-padded times and the short weekday name of the ticked day.
        assertEquals("08:00 ~ 17:00", ((android.widget.TextView) row.findViewById(R.id.tv_sdcard_record_plan_time)).getText().toString());
        assertEquals("Mon", ((android.widget.TextView) row.findViewById(R.id.tv_sdcard_record_plan_date)).getText().toString());
        list.performItemClick(row, 0, 0);
        // Leaving by the back button still keeps the edit. After OK the hours are 9 and 18 and
        // Monday is unticked.
        planScreen(9, 18, R.id.bt_setting_sdcard_plan_title_back);
        assertToast(R.string.setting_ok, ok());
        p = plans().get(0);
        assertEquals(9, p.from.hour);
        assertEquals(18, p.to.hour);
        assertEquals(0, p.weekInfo);
        CheckBox cb = row.findViewById(R.id.cb_sdcard_record_plan);
        // Unticking the row's checkbox switches the plan action to close once it is saved.
        cb.performClick();
        assertToast(R.string.setting_ok, ok());
        assertEquals(JNI.PLAN_ACTION_CLOSE, plans().get(0).planAction);
        // The long click opens a list. Item 1 then asks for confirmation before the delete is
        // saved.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        pick(1);
        positive(dialog());
        assertToast(R.string.setting_ok, ok());
        assertEquals(0, plans().size());
    }

    @Test
    public void sdcardPlanRefusedAndLimit() {
        page(R.id.layout_setting_params_sdcard);
        // A plan that ends before it starts (20 to 8) is refused and nothing is stored. After two
        // more plans are added, the add button itself refuses another with
        // setting_sdcard_plan_more.
        addPlan(20, 8);
        assertToast(R.string.setting_fail, ok());
        assertEquals(0, plans().size());
        addPlan(1, 2);
        addPlan(3, 4);
        ShadowToast.reset();
        click(R.id.btn_setting_params_sdcard_add);
        assertToast(R.string.setting_sdcard_plan_more, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdcardPlansThatCannotBeReadCannotBeSent() {
        manager.changePassword(SN, "elsewhere1"); // the app's copy of the password is now wrong
        manager.destroyConnect(SN);
        ShadowToast.reset();
        page(R.id.layout_setting_params_sdcard);
        // The read fails while the page opens, so the toast is checked right after opening. The OK
        // button must also be hidden.
        assertToast(R.string.setting_getting_fail, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.bt_setting_title_ok).getVisibility());
    }

    private String confirm(int row) {
        click(row);
        ShadowToast.reset();
        positive(dialog());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rebootFactoryResetFormat() {
        // Frequency is first set to 1 so that reboot and factory default can be told apart: reboot
        // keeps 1, while default resets it to 0.
        page(R.id.layout_setting_parameters_frequency);
        click(R.id.layout_setting_parameters_frequency_60);
        ok();
        click(R.id.layout_setting_parameters_init);
        assertToast(R.string.setting_ok, confirm(R.id.layout_setting_init_reboot));
        assertEquals(1, manager.getFrequency(SN));
        assertToast(R.string.setting_ok, confirm(R.id.layout_setting_init_default));
        assertEquals(0, manager.getFrequency(SN));
        assertToast(R.string.setting_ok, confirm(R.id.layout_setting_init_sdcard_format));
        JNI.BaseInfo b = manager.getBaseInfo(SN);
        // After formatting, the card's free size must equal its total size.
        assertEquals(b.AllSize, b.FreeSize);
    }
}
