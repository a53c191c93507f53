/*
 * Wraps the platform WifiManager and ConnectivityManager in static helpers that catch their own
 * exceptions, for turning Wi-Fi and the hotspot on and off, reading the current SSID, scanning,
 * and joining a network by SSID and password. Hotspot calls go through reflection on hidden
 * methods, so any failure there reads as "off" or is ignored. A separate path parses the kernel
 * ARP table into a MAC to IP map. updateHotIpList replaces that map whole, and getHotIpList hands
 * out a copy; both use the class lock.
 */
package com.britelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi, hotspot and network state helpers. Strings and lists returned are never null.
 */
public class WiFiManager {

    public enum WifiSecurityType {
        WIFICIPHER_NOPASS, WIFICIPHER_WPA
    }

    /** WifiManager.WIFI_AP_STATE_ENABLED (hidden API). */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    /** MAC (lower case) to IP, from the last updateHotIpList. */
    private static HashMap<String, String> sHotIpList = new HashMap<String, String>();

    /**
     * Uses the application context so the service is not tied to the caller's activity.
     */
    private static WifiManager getWifiManager(Context ctx) {
        return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWiFiApEnabled(Context ctx) {
        try {
            WifiManager wm = getWifiManager(ctx);
            // getWifiApState is not in the public SDK, so it is looked up by name. A missing
            // method, a security denial or a null manager all land in the catch and read as
            // disabled.
            Method method = wm.getClass().getMethod("getWifiApState");
            return ((Integer) method.invoke(wm)) == WIFI_AP_STATE_ENABLED;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWiFiEnabled(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        return wm != null && wm.isWifiEnabled();
    }

    public static void openWiFi(Context ctx) {
        setWifiEnabled(ctx, true);
    }

    public static void closeWiFi(Context ctx) {
        setWifiEnabled(ctx, false);
    }

    private static void setWifiEnabled(Context ctx, boolean enabled) {
        try {
            getWifiManager(ctx).setWifiEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Best effort: newer systems reserve tethering to system apps, so this may do nothing. */
    public static void setWiFiApEnabled(Context ctx) {
        setWifiAp(ctx, true);
    }

    public static void closeWiFiAp(Context ctx) {
        setWifiAp(ctx, false);
    }

    private static void setWifiAp(Context ctx, boolean enabled) {
        try {
            WifiManager wm = getWifiManager(ctx);
            // The hidden setWifiApEnabled(WifiConfiguration, boolean) is looked up by name.
            // Throwable is caught, so even reflection errors leave the hotspot state unchanged
            // without crashing.
            Method method = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wm, null, enabled);
        } catch (Throwable e) {
            // not available on this system
        }
    }

    /** The connected SSID without Android's quotes; "" when unknown or not connected. */
    public static String getSSID(Context ctx) {
        try {
            WifiInfo info = getWifiManager(ctx).getConnectionInfo();
            if (info == null || info.getSSID() == null) {
                return "";
            }
            String ssid = info.getSSID();
            // Both the platform's unknown marker and the bare "0x" form mean no usable name, so
            // both map to "".
            if (WifiManager.UNKNOWN_SSID.equals(ssid) || "0x".equals(ssid)) {
                return "";
            }
            // Android wraps UTF-8 names in double quotes, so "\"Cam\"" becomes Cam; a name without
            // quotes is returned as is.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            return "";
        }
    }

    public static void scanWifiList(Context ctx) {
        try {
            getWifiManager(ctx).startScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A copy of the last scan results, never null. */
    public static List<ScanResult> getWifiList(Context ctx) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        try {
            List<ScanResult> results = getWifiManager(ctx).getScanResults();
            if (results != null) {
                list.addAll(results);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Joins the network; asynchronous, callers poll getSSID. */
    public static void addWiFiNetwork(Context ctx, String ssid, String password, WifiSecurityType type) {
        try {
            WifiManager wm = getWifiManager(ctx);
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects quoted strings for plain-text SSIDs and passphrases, the
            // reverse of the stripping in getSSID.
            config.SSID = "\"" + ssid + "\"";
            if (type == WifiSecurityType.WIFICIPHER_WPA) {
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // addNetwork returns -1 when the system rejects the configuration, so only a real id
            // is enabled. Passing true to enableNetwork asks the system to disable the other
            // networks in favor of this one.
            int id = wm.addNetwork(config);
            if (id != -1) {
                wm.enableNetwork(id, true);
                wm.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Leaves the current network if its SSID starts with the prefix (SDK < 21 only). */
    public static void CloseWiFiFromSSID(Context ctx, String ssidPrefix) {
        try {
            // getSSID returns "" rather than null, so startsWith never sees null here.
            if (getSSID(ctx).startsWith(ssidPrefix)) {
                WifiManager wm = getWifiManager(ctx);
                int id = wm.getConnectionInfo().getNetworkId();
                wm.disableNetwork(id);
                wm.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Re-reads the kernel neighbour table into the MAC to IP map. */
    public static void updateHotIpList() {
        HashMap<String, String> map = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            // The first line of /proc/net/arp is the column header and is discarded before the
            // rows are parsed.
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] cols = line.trim().split("\\s+");
                // Rows with fewer than four whitespace-separated columns have no MAC column and
                // are skipped.
                if (cols.length < 4) {
                    continue;
                }
                String mac = cols[3].toLowerCase(Locale.US);
                // Only well-formed colon-separated MACs are kept, and the all-zero address that
                // marks an incomplete entry is dropped. For example, a row whose fourth column is
                // AA:BB:CC:DD:EE:FF maps aa:bb:cc:dd:ee:ff to that row's first column. A MAC seen
                // twice keeps the IP of its last row.
                if (mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}") && !"00:00:00:00:00:00".equals(mac)) {
                    map.put(mac, cols[0]);
                }
            }
        } catch (Exception e) {
            // table not readable here
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        // The map is built locally and swapped in at once, so readers see the old table or the new
        // one, never a half-filled one. If the file cannot be opened, the stored map becomes
        // empty. Locking on the class matches the lock of the static synchronized getter.
        synchronized (WiFiManager.class) {
            sHotIpList = map;
        }
    }

    /**
     * Returns a copy, so callers can iterate or change it without holding the lock.
     */
    public static synchronized HashMap<String, String> getHotIpList() {
        return new HashMap<String, String>(sHotIpList);
    }
}
