/*
 * Wraps one WifiManager. searchWifi triggers a scan and reads its results after a fixed wait,
 * connectAp and connectHistorySSID add or find a WifiConfiguration and ask the platform to enable
 * it, and findConfig matches saved networks by their quoted SSID. The static helpers convert
 * between SSID forms, and between dotted IPv4 text and DhcpInfo's int order.
 */
package com.velravik.ipcpad.utils;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanning and joining Wi-Fi networks over the platform's WifiManager.
 */
public class WiFiUtil {

    private static final String TAG = WiFiUtil.class.getSimpleName();
    /**
     * Milliseconds that searchWifi sleeps after a started scan before reading results.
     */
    private static final long SCAN_WAIT = 3000;

    public enum WifiCipherType {
        /** an open network (the device's access point), joined with no key */
        WIFICIPHER_NOPASS
    }

    private final WifiManager wifiManager;

    public WiFiUtil(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Starts a scan, gives it time to finish and returns the networks found; never null.
     * Blocks, so call it off the UI thread.
     */
    public List<ScanResult> searchWifi() {
        // When startScan is refused there is no wait and the last cached results are returned; an
        // interrupt cuts the wait short and restores the thread's interrupt flag.
        if (wifiManager.startScan()) {
            try {
                Thread.sleep(SCAN_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<ScanResult> results = wifiManager.getScanResults();
        // A copy is returned so callers may change it.
        return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
    }

    /**
     * Asks the platform to join the network (a ScanResult's unquoted SSID). True means the request
     * was accepted, not that the network is connected yet.
     */
    public boolean connectAp(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // addNetwork gives -1 when the platform will not add the configuration; a saved network
        // with the same SSID is then enabled instead.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            WifiConfiguration saved = findConfig(ssid);
            if (saved == null) {
                return false;
            }
            netId = saved.networkId;
        }
        // The true argument asks the platform to disable the other networks so this one is tried.
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * Rejoins a saved network (SSID as WifiInfo gives it, quoted or not). A non-empty ip is applied
     * as its static address with the prefix of the DhcpInfo netmask.
     */
    public boolean connectHistorySSID(String ssid, String ip, int netmask) {
        WifiConfiguration config = findConfig(ssid);
        if (config == null) {
            LogUtil.w(TAG, "no saved network " + ssid);
            return false;
        }
        // A failure building or saving the static address is only logged, and the saved network is
        // still enabled.
        if (!TextUtils.isEmpty(ip)) {
            try {
                StaticIpConfiguration staticIp = new StaticIpConfiguration.Builder()
                        .setIpAddress(new LinkAddress(InetAddress.getByName(ip), Integer.bitCount(netmask)))
                        .build();
                config.setIpConfiguration(new IpConfiguration.Builder()
                        .setStaticIpConfiguration(staticIp).build());
                wifiManager.updateNetwork(config);
            } catch (Exception e) {
                LogUtil.e(TAG, String.valueOf(e));
            }
        }
        return wifiManager.enableNetwork(config.networkId, true);
    }

    private WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null && ssid != null) {
            // Normalising through unquote and then quote makes "Home" and "\"Home\"" both match
            // the saved form "\"Home\""; a null ssid or no saved list gives null.
            String quoted = quote(unquote(ssid));
            for (WifiConfiguration c : configs) {
                if (quoted.equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static String quote(String ssid) {
        return "\"" + ssid + "\"";
    }

    /**
     * An SSID as scan results give it: WifiInfo wraps a UTF-8 name in quotes.
     */
    public static String unquote(String ssid) {
        // Strips one surrounding pair of quotes; a lone quote is returned unchanged.
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * Dotted text of an address in DhcpInfo's byte order (lowest byte first).
     */
    public static String IntToString(int address) {
        // Example: 0x0A01A8C0 gives 192.168.1.10. The top byte uses >>> and every byte is masked,
        // so negative ints still give octets 0–255.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >>> 24) & 0xFF);
    }

    /**
     * An IPv4 address as an int in DhcpInfo's byte order (first octet in the lowest byte).
     */
    public static int inetAddressToInt(InetAddress address) {
        byte[] b = address.getAddress();
        return ((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16) | ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
    }
}
