package com.brametor.utils;

public class AppConfig {

    //This is used for upgrade app
    public static final boolean SHOULD_UPDATE = true;

    //Launcher User
    public static final boolean IS_LAUNCHER = false;

    //Base of the server addresses when the system property brametor.server is set (e.g. http://127.0.0.1:8080)
    private static final String SERVER = System.getProperty("brametor.server");

    public static final String JSON_URI = SERVER != null ? SERVER + "/json/" : "https://iptv.example/json/";

    public static final String IMAGE_URI = "http://tools.example/json/";

    public static final String EPG_URI_PHP = SERVER != null ? SERVER + "/epg_file.php" : "http://tools.example/epg_file.php";

    public static final String UPGRADE_APK_PATH = "/data/data/com.brametor.player.release/files/" + "brametor_upgrade.apk";
    public static final String UPGRADE_APK_NAME = "brametor_upgrade.apk";
    public static final String FILE_PROVIDER = "com.brametor.player.fileprovider";
}
