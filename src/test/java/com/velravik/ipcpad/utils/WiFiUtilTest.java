package com.velravik.ipcpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class WiFiUtilTest {

    @Test
    public void addressesUseDhcpInfoByteOrder() throws Exception {
        int ip = WiFiUtil.inetAddressToInt(InetAddress.getByName("192.168.1.20"));
        assertEquals(192, ip & 0xFF);
        assertEquals("192.168.1.20", WiFiUtil.IntToString(ip));
        // DhcpInfo's 255.255.255.0, as Camera and LanDeviceSettingActivity mask with it
        int netmask = 0x00FFFFFF;
        int other = WiFiUtil.inetAddressToInt(InetAddress.getByName("192.168.1.77"));
        assertEquals(ip & netmask, other & netmask);
    }

    @Test
    public void joinsTheDeviceAccessPointOpenAndRejoinsTheSavedNetwork() {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WiFiUtil util = new WiFiUtil(manager);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        manager.addNetwork(home);

        assertTrue(util.connectAp("IPC-CAM", "", WiFiUtil.WifiCipherType.WIFICIPHER_NOPASS));
        WifiConfiguration ap = null;
        for (WifiConfiguration c : manager.getConfiguredNetworks()) {
            if (c.SSID.equals("\"IPC-CAM\"")) {
                ap = c;
            }
        }
        assertTrue(ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // WifiInfo gives the SSID quoted
        assertTrue(util.connectHistorySSID("\"home\"", "", 0));
    }
}
