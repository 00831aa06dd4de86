/*
 * Exercises the camera settings screen through the SettingTestBase fixture. Each test clicks
 * through a page and presses the title OK or a dialog button. It then checks both the toast and
 * the value that the ConnectManager or the platform reports back. Refusal tests first stop the
 * server, change the camera password or enter bad input, then check that the stored value stays as
 * before. Small helpers open the Wi-Fi tab, join a listed network through its password dialog,
 * toggle a checkbox row and save, and move a dialog slider.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.SettingWifiListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.fragment.SettingNetWifiFragment;
import com.velravik.ipcpad.utils.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import spider.szc.JNI;

/** Jobs 1-3 and 5-7 of the camera settings screen: header and push, account, network, alarm, cloud, info. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends SettingTestBase {

    /**
     * Fetches the camera from the manager on every call, so changes made by the screen are visible
     * to the assertions.
     */
    private Camera camera() {
        return manager.getCamera(SN);
    }

    private CheckBox push() {
        return view(R.id.checkbox_setting_push);
    }

    @Test
    public void headerAndPushToggle() {
        assertEquals("Porch", text(R.id.text_setting_device_name));
        assertEquals(SN, text(R.id.text_setting_sn));
        assertNotNull(((ImageView) view(R.id.iv_setting_icon)).getDrawable());
        boolean was = push().isChecked();
        // The box must be checked exactly when the platform reports push status 0, and this must
        // still hold after the toggle.
        assertEquals(was, NetUtil.getPushStatus(USER, camera()) == 0);
        click(R.id.layout_setting_push);
        assertEquals(!was, push().isChecked());
        assertEquals(!was, NetUtil.getPushStatus(USER, camera()) == 0);
    }

    @Test
    public void pushRefusedForNonOwnerAndWhenPlatformFails() {
        // With group 1 the click must be refused with the not-owner toast. Group 0 is set back
        // before the platform-failure half.
        camera().setGroup(1);
        ShadowToast.reset();
        click(R.id.layout_setting_push);
        assertToast(R.string.setting_not_owner, ShadowToast.getTextOfLatestToast());
        camera().setGroup(0);
        boolean was = push().isChecked();
        // With the server stopped the push request fails, and the checkbox must stay at its
        // previous state rather than flip.
        server.stop();
        click(R.id.layout_setting_push);
        assertToast(R.string.setting_fail, ShadowToast.getTextOfLatestToast());
        assertEquals(was, push().isChecked());
    }

    @Test
    public void accountRenameAndPassword() {
        assertEquals("Porch", text(R.id.et_setting_account_name));
        type(R.id.et_setting_account_name, "Garden");
        type(R.id.et_setting_account_password, "secret12");
        type(R.id.et_setting_account_repassword, "secret12");
        assertToast(R.string.setting_account_manage_ok, ok());
        assertEquals("Garden", text(R.id.text_setting_device_name));
        Camera stored = NetUtil.getPlatformCamera(USER).get(0);
        assertEquals("Garden", stored.getName());
        assertEquals("secret12", stored.getPassword());
        // Dropping the cached connection means the base-info read below has to connect again after
        // the password change.
        manager.destroyConnect(SN);
        assertNotNull(manager.getBaseInfo(SN)); // the camera takes the new password
    }

    @Test
    public void accountChecks() {
        type(R.id.et_setting_account_password, "secret12");
        type(R.id.et_setting_account_repassword, "secret13");
        assertToast(R.string.setting_account_manage_repassword_error, ok());
        // With the login name switched away from the seeded owner, OK must show test_error. The
        // platform name must still be the original one.
        App.getInstance().setLoginName("tester@account.example");
        assertToast(R.string.test_error, ok());
        assertEquals("Porch", NetUtil.getPlatformCamera(USER).get(0).getName());
    }

    private void openWifi() {
        click(R.id.layout_setting_network);
        click(R.id.layout_setting_net_wifi);
    }

    private void join(int item, String password) {
        ListView list = view(R.id.lv_setting_net_wifi);
        // The item index is passed both as position and as id. The click opens a password dialog
        // whose positive button sends the join.
        list.performItemClick(null, item, item);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_setting_wifi_dialog_password)).setText(password);
        // The toast record is cleared between typing and pressing, so the toast that callers check
        // can only come from the join.
        ShadowToast.reset();
        positive(d);
    }

    @Test
    public void wifiScanAndJoin() {
        openWifi();
        ListView list = view(R.id.lv_setting_net_wifi);
        // The scan lists four networks. Row 1 is joined below and must then be the camera's
        // current network.
        assertEquals(4, list.getAdapter().getCount());
        join(1, "office123");
        assertToast(R.string.setting_ok, ShadowToast.getTextOfLatestToast());
        assertEquals("Office", manager.getWifiState(SN).essid);
    }

    @Test
    public void wifiListShowsANetworkWithoutName() {
        // A default WifiAp has no name set, so the row must fall back to the noname string. The
        // check icon stays invisible because the current network is a different, named one.
        JNI.WifiAp hidden = new JNI.WifiAp();
        JNI.WifiCfg now = new JNI.WifiCfg();
        now.essid = "HomeNet";
        SettingWifiListAdapter adapter = new SettingWifiListAdapter(act, java.util.Collections.singletonList(hidden));
        adapter.setNowWifi(now);
        View row = adapter.getView(0, null, null);
        assertEquals(act.getString(R.string.noname), ((TextView) row.findViewById(R.id.tv_setting_wifi_item_name)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_setting_wifi_item_check).getVisibility());
    }

    @Test
    public void networkPageKeepsOneWifiTabAfterAPageChange() {
        openWifi();
        // Visiting the account page and returning rebuilds the network page. The count of Wi-Fi
        // fragments must stay at one rather than grow with each visit.
        click(R.id.layout_setting_account_manage);
        openWifi();
        int tabs = 0;
        for (Fragment f : act.getFragmentManager().getFragments()) {
            tabs += f instanceof SettingNetWifiFragment ? 1 : 0;
        }
        assertEquals(1, tabs);
        assertEquals(4, ((ListView) view(R.id.lv_setting_net_wifi)).getAdapter().getCount());
    }

    @Test
    public void wifiJoinRefused() {
        openWifi();
        // A five-character password is refused, and the camera must keep the network it had
        // before.
        join(1, "short");
        assertToast(R.string.setting_fail, ShadowToast.getTextOfLatestToast());
        assertEquals("HomeNet", manager.getWifiState(SN).essid);
    }

    @Test
    public void lanStaticAddressing() {
        openWifi();
        click(R.id.layout_setting_net_lan);
        // The page starts on DHCP. After item 0 is picked in each type dialog, the saved ip type
        // reads back as 0 and the typed address and port are stored.
        assertEquals(act.getString(R.string.setting_network_lan_ip_dhcp), text(R.id.tv_setting_lan_ip_type));
        click(R.id.layout_setting_lan_ip_type);
        pick(0);
        type(R.id.et_setting_lan_ip, "192.168.1.50");
        type(R.id.et_setting_lan_subnet_mask, "255.255.255.0");
        type(R.id.et_setting_lan_gateway, "192.168.1.1");
        click(R.id.layout_setting_dns_type);
        pick(0);
        type(R.id.et_setting_lan_first_dns, "192.168.1.1");
        type(R.id.et_setting_lan_port, "8080");
        assertToast(R.string.setting_ok, ok());
        JNI.NetInfo net = manager.getNetInfo(SN);
        assertEquals(0, net.getIpType());
        assertEquals("192.168.1.50", net.getIp());
        assertEquals(8080, net.getPort());
    }

    @Test
    public void lanInputChecks() {
        click(R.id.layout_setting_network);
        click(R.id.layout_setting_net_lan);
        // Port 81 alone triggers input_error. The port is then set to 80, so the out-of-range
        // octet 300 is what the second OK must reject. The ip type still reads 1, so nothing was
        // saved.
        type(R.id.et_setting_lan_port, "81");
        assertToast(R.string.input_error, ok());
        type(R.id.et_setting_lan_port, "80");
        click(R.id.layout_setting_lan_ip_type);
        pick(0);
        type(R.id.et_setting_lan_ip, "192.168.1.300");
        assertToast(R.string.input_error, ok());
        assertEquals(1, manager.getNetInfo(SN).getIpType());
    }

    /**
     * Opens the tab, flips one checkbox row, and checks that the box followed the click and that
     * OK saves with the ok toast. Callers then read the saved flag from the manager.
     */
    private void toggleAndSave(int tab, int row, int box) {
        click(tab);
        CheckBox cb = view(box);
        boolean was = cb.isChecked();
        click(row);
        assertEquals(!was, cb.isChecked());
        assertToast(R.string.setting_ok, ok());
    }

    @Test
    public void alarmPagesFromTheSettingsMenu() {
        click(R.id.layout_setting_alarm);
        assertEquals(View.VISIBLE, view(R.id.iv_setting_alarm).getVisibility());
        toggleAndSave(R.id.layout_setting_alarm_motion, R.id.layout_setting_alarm_motion_open, R.id.cb_setting_alarm_motion_open);
        assertTrue(manager.getMotionInfo(SN).getOpen());
        // Clicking the sound tab again inside toggleAndSave must not discard the sensitivity 5
        // picked here. Both values reach the camera with one OK.
        click(R.id.layout_setting_alarm_sound);
        click(R.id.layout_setting_alarm_sound_sensitivity);
        pick(5);
        toggleAndSave(R.id.layout_setting_alarm_sound, R.id.layout_setting_alarm_sound_email, R.id.cb_setting_alarm_sound_email);
        assertEquals(5, manager.getSoundInfo(SN).getSensitivity());
        assertTrue(manager.getSoundInfo(SN).getEmail());
        click(R.id.layout_setting_alarm_io);
        click(R.id.layout_setting_alarm_io_level);
        pick(1);
        toggleAndSave(R.id.layout_setting_alarm_io, R.id.layout_setting_alarm_io_open_input, R.id.cb_setting_alarm_io_open_input);
        assertEquals(1, manager.getIOInfo(SN).getLevel());
        assertTrue(manager.getIOInfo(SN).getOpenInput());
        toggleAndSave(R.id.layout_setting_alarm_cover, R.id.layout_setting_alarm_cover_open, R.id.cb_setting_alarm_cover_open);
        assertTrue(manager.getCoverInfo(SN).getOpen());
        toggleAndSave(R.id.layout_setting_alarm_capture, R.id.layout_setting_alarm_capture_email, R.id.cb_setting_alarm_capture_email);
        assertTrue(manager.getCaptureInfo(SN).getEmail());
        toggleAndSave(R.id.layout_setting_alarm_video, R.id.layout_setting_alarm_video_open, R.id.cb_setting_alarm_video_open);
        assertTrue(manager.getVideoInfo(SN).getOpen());
    }

    /** Drags the slider of the dialog a row opens to 7 and closes the dialog with the given button. */
    private void slide(int row, int bar, int button) {
        click(row);
        AlertDialog d = dialog();
        MediaTabsTest.seek(d.findViewById(bar), 7);
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void alarmSlidersKeepTheirValueWhenCancelled() {
        click(R.id.layout_setting_alarm);
        click(R.id.layout_setting_alarm_capture);
        // A cancelled dialog leaves the interval at 5. Accepting the bar at 7 saves 8, so capture
        // interval and video pack time are stored as the bar position plus one.
        slide(R.id.layout_setting_alarm_capture_interval, R.id.sb_setting_alarm_capture, DialogInterface.BUTTON_NEGATIVE);
        assertToast(R.string.setting_ok, ok());
        assertEquals(5, manager.getCaptureInfo(SN).getInterval());
        slide(R.id.layout_setting_alarm_capture_interval, R.id.sb_setting_alarm_capture, DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.setting_ok, ok());
        assertEquals(8, manager.getCaptureInfo(SN).getInterval());
        click(R.id.layout_setting_alarm_video);
        slide(R.id.layout_setting_alarm_video_pack, R.id.sb_setting_alarm_video, DialogInterface.BUTTON_NEGATIVE);
        assertToast(R.string.setting_ok, ok());
        assertEquals(5, manager.getVideoInfo(SN).getPackTime());
        slide(R.id.layout_setting_alarm_video_pack, R.id.sb_setting_alarm_video, DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.setting_ok, ok());
        assertEquals(8, manager.getVideoInfo(SN).getPackTime());
        click(R.id.layout_setting_alarm_io);
        slide(R.id.layout_setting_alarm_io_PTZ, R.id.sb_setting_alarm_io_ptz, DialogInterface.BUTTON_NEGATIVE);
        slide(R.id.layout_setting_alarm_io_interval, R.id.sb_setting_alarm_io_interval, DialogInterface.BUTTON_NEGATIVE);
        assertToast(R.string.setting_ok, ok());
        // On the I/O tab the cancelled values 0 and 10 remain. After acceptance the PTZ bar at 7
        // saves 7, while the interval bar at 7 saves 8.
        assertEquals(0, manager.getIOInfo(SN).getLinkPTZ());
        assertEquals(10, manager.getIOInfo(SN).getPutTime());
        slide(R.id.layout_setting_alarm_io_PTZ, R.id.sb_setting_alarm_io_ptz, DialogInterface.BUTTON_POSITIVE);
        slide(R.id.layout_setting_alarm_io_interval, R.id.sb_setting_alarm_io_interval, DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.setting_ok, ok());
        assertEquals(7, manager.getIOInfo(SN).getLinkPTZ());
        assertEquals(8, manager.getIOInfo(SN).getPutTime());
    }

    @Test
    public void pagesCloseAfterTheStateWasSaved() {
        // For each page a fresh screen is built, opened on that page, then taken through pause,
        // stop, state save and destroy. The test passes if none of these steps throws.
        for (int page : new int[] {R.id.layout_setting_alarm, R.id.layout_setting_parameters, R.id.layout_setting_network}) {
            ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class,
                    new Intent().putExtra("sn", SN)).setup();
            act = c.get();
            click(page);
            c.pause().stop().saveInstanceState(new Bundle()).destroy();
            idle();
        }
    }

    @Test
    public void alarmPageReadFailure() {
        manager.changePassword(SN, "elsewhere1"); // the app's copy of the password is now wrong
        manager.destroyConnect(SN);
        // Reading the alarm settings now fails, so opening a tab must show setting_getting_fail
        // and hide the title OK button.
        click(R.id.layout_setting_alarm);
        ShadowToast.reset();
        click(R.id.layout_setting_alarm_motion);
        assertToast(R.string.setting_getting_fail, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.bt_setting_title_ok).getVisibility());
    }

    @Test
    public void cloudServiceChosen() {
        click(R.id.layout_setting_store);
        ListView list = view(R.id.lv_setting_cloud);
        assertTrue(list.getAdapter().getCount() > 0);
        // The server type of the first offered service is read before the click. The assertions
        // then compare against what was chosen, both on the local camera and on a fresh platform
        // copy.
        int type = ((com.velravik.ipcpad.entity.CloudStoreService) list.getAdapter().getItem(0)).getServerTypeID();
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(type, camera().getServerTypeID());
        assertTrue(camera().isOpen());
        Camera fresh = NetUtil.getPlatformCamera(USER).get(0);
        // getDeviceCloudInfo fills the fresh copy's cloud fields and must return true before those
        // fields are compared.
        assertTrue(NetUtil.getDeviceCloudInfo(USER, fresh));
        assertEquals(type, fresh.getServerTypeID());
        assertTrue(fresh.isOpen());
    }

    @Test
    public void deviceInfo() {
        click(R.id.layout_setting_device_info);
        assertEquals(SN, text(R.id.tv_setting_device_info_sn));
        // Serial and MAC come from the fixture's camera line. The version is compared against the
        // manager rather than against a literal.
        assertEquals("00:11:22:33:44:55", text(R.id.tv_setting_device_info_mac));
        assertEquals(manager.getBaseInfo(SN).version, text(R.id.tv_setting_device_info_version));
        assertFalse(text(R.id.tv_setting_device_info_allsize).isEmpty());
    }
}
