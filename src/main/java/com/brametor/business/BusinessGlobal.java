package com.brametor.business;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.brametor.AppController;
import com.brametor.common.FileLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BusinessGlobal {

    public static String sessionId;
    public static int userId;
    public static String password;
    public static String epgVersion;
    public static int deviceType;
    public static boolean isContinueWatchingRetrieved;

    public static int liveTvEnabled;
    public static int pvrEnabled;
    public static int replayEnabled;
    public static int vodEnabled;
    public static int pipEnabled;
    public static int epgEnabled;
    public static int favoritesEnabled;

    /**
     * The key of values stored before the install had a key of its own: they are still read, and
     * the next save stores them under the install's key.
     */
    private static final String PREFERENCES_KEY = "BrameTorPlayerStoredPasswordKey1";

    private static String mac;

    /**
     * The device MAC: ethernet first, then wireless, then the one WifiManager reports; null when none is found.
     */
    public static String getMac() {
        String found = getInterfaceMac("eth0");
        if (found == null)
            found = getInterfaceMac("wlan0");
        if (found == null)
            found = getWifiManagerMac();
        if (found != null)
            mac = found;
        return found;
    }

    /**
     * The MAC found before, looked up again when there is none yet.
     */
    public static String getExistingMac() {
        if (mac == null)
            return getMac();
        return mac;
    }

    private static String getInterfaceMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface == null)
                return null;
            byte[] address = networkInterface.getHardwareAddress();
            if (address == null || address.length != 6)
                return null;
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0)
                    builder.append(':');
                builder.append(String.format("%02X", b));
            }
            String result = builder.toString();
            return result.equals("00:00:00:00:00:00") ? null : result;
        } catch (Exception e) {
            FileLog.Logd("BusinessGlobal", "getInterfaceMac %s: %s", name, e.toString());
            return null;
        }
    }

    private static String getWifiManagerMac() {
        try {
            WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String result = info == null ? null : info.getMacAddress();
            // Android 6 and later report this constant instead of the real address
            if (result == null || result.isEmpty() || result.equals("02:00:00:00:00:00"))
                return null;
            return result.toUpperCase();
        } catch (Exception e) {
            FileLog.Logd("BusinessGlobal", "getWifiManagerMac: %s", e.toString());
            return null;
        }
    }

    /**
     * Encrypts a value kept in the preferences with the install's key; null gives null.
     */
    public static String encrypt(String data) {
        return encrypt(preferencesKey(), data);
    }

    /**
     * Reverses encrypt(data); null when data is null or cannot be decrypted.
     */
    public static String decrypt(String data) {
        if (data == null)
            return null;
        for (String key : new String[] { preferencesKey(), PREFERENCES_KEY }) {
            try {
                return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                FileLog.Logd("BusinessGlobal", "decrypt: %s", e.toString());
            }
        }
        return null;
    }

    /**
     * The install's own key for the preferences: 32 random characters, made on first use and kept
     * in the app's no-backup folder, so that neither the app's code nor a backup of its
     * preferences reads the stored passwords. Null when the file cannot be read or written.
     */
    private static synchronized String preferencesKey() {
        File file = new File(AppController.getInstance().getNoBackupFilesDir(), "preferences.key");
        try {
            if (!file.exists()) {
                byte[] random = new byte[24];
                new SecureRandom().nextBytes(random);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.encode(random, Base64.NO_WRAP));
                }
            }
            byte[] key = new byte[32];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(key);
            }
            return new String(key, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            FileLog.Logd("BusinessGlobal", "preferencesKey: %s", e.toString());
            return null;
        }
    }

    /**
     * AES/ECB/PKCS5Padding with the UTF-8 bytes of the 32-character key (AES-256), result in Base64 without line breaks.
     */
    public static String encrypt(String key32, String data) {
        if (data == null)
            return null;
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key32).doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.Logd("BusinessGlobal", "encrypt: %s", e.toString());
            return null;
        }
    }

    private static Cipher cipher(int mode, String key32) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key32.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
