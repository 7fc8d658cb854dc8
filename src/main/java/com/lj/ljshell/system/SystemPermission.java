/*
 * Links the app's own permission keys to Android's permission system. Two converters translate
 * between short local keys such as "camera" and manifest permission names. PermissionPage opens a
 * settings screen picked from the device's manufacturer string; any missing package or failed
 * launch falls back to the general settings screen. QueryPermission reports whether each key is
 * granted. On API 23 and up it uses the runtime grant check, and on older systems it probes
 * services or hardware. RequirePermission parses a JSON list of keys and replies at once when it
 * can, or else asks the system for them. Nearly every path reads the static ljshell.thisPage
 * activity.
 */
package com.lj.ljshell.system;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.ljshell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemPermission
{
    /**
     * Compares the full Android permission name against eight fixed strings and returns the
     * matching local key. Any other name, ACCESS_COARSE_LOCATION included, gives the empty string.
     * A null argument throws NullPointerException because equals is called on it.
     */
    public static String convertSysPermissionToLocalPermission(String sysPermission)
    {
        String localPermission = "";

        if(sysPermission.equals("android.permission.INTERNET")){

            localPermission = KEY_PERMISSION_INTERNET;
        }
        else if(sysPermission.equals("android.permission.RECORD_AUDIO")){

            localPermission = KEY_PERMISSION_RECORD_AUDIO;
        }
        else if(sysPermission.equals("android.permission.CAMERA")){

            localPermission = KEY_PERMISSION_CAMERA;
        }
        else if(sysPermission.equals("android.permission.WRITE_EXTERNAL_STORAGE")){

            localPermission = KEY_PERMISSION_WRITE_EXTERNAL_STORAGE;
        }
        else if(sysPermission.equals("android.permission.READ_PHONE_STATE")){

            localPermission = KEY_PERMISSION_READ_PHONE_STATE;
        }
        else if(sysPermission.equals("android.permission.CALL_PHONE")){

            localPermission = KEY_PERMISSION_CALL_PHONE;
        }
        else if(sysPermission.equals("android.permission.SEND_SMS")){

            localPermission = KEY_PERMISSION_SEND_SMS;
        }
        else if(sysPermission.equals("android.permission.ACCESS_FINE_LOCATION")){

            localPermission = KEY_PERMISSION_LOCATION;
        }

        return localPermission;
    }

    /**
     * Inverse of the map above, covering only the eight permission-backed keys. system_location,
     * system_notification and request_install_packages have no Android permission here, so they
     * yield "". require() treats that as an unrecognized key and fails the whole request.
     */
    private static String convertLocalPermissionToSysPermission(String localPermission)
    {
        String sysPermission = "";

        if(localPermission.equals(KEY_PERMISSION_INTERNET)){

            sysPermission = "android.permission.INTERNET";
        }
        else if(localPermission.equals(KEY_PERMISSION_RECORD_AUDIO)){

            sysPermission = "android.permission.RECORD_AUDIO";
        }
        else if(localPermission.equals(KEY_PERMISSION_CAMERA)){

            sysPermission = "android.permission.CAMERA";
        }
        else if(localPermission.equals(KEY_PERMISSION_WRITE_EXTERNAL_STORAGE)){

            sysPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        else if(localPermission.equals(KEY_PERMISSION_READ_PHONE_STATE)){

            sysPermission = "android.permission.READ_PHONE_STATE";
        }
        else if(localPermission.equals(KEY_PERMISSION_CALL_PHONE)){

            sysPermission = "android.permission.CALL_PHONE";
        }
        else if(localPermission.equals(KEY_PERMISSION_SEND_SMS)){

            sysPermission = "android.permission.SEND_SMS";
        }
        else if(localPermission.equals(KEY_PERMISSION_LOCATION)){

            sysPermission = "android.permission.ACCESS_FINE_LOCATION";
        }

        return sysPermission;
    }

    ///////////////////////////////////////////////////////

    private final static String KEY_PERMISSION_INTERNET = "internet";
    /**
     * Local keys used in the JSON exchanged with the caller. The first eight pair one-to-one with
     * Android permissions in the two converters. The last three name device settings states that
     * only QueryPermission understands.
     */
    public final static String KEY_PERMISSION_RECORD_AUDIO = "record_audio";
    public final static String KEY_PERMISSION_CAMERA = "camera";
    public final static String KEY_PERMISSION_WRITE_EXTERNAL_STORAGE = "write_external_storage";
    public final static String KEY_PERMISSION_READ_PHONE_STATE = "read_phone_state";
    public final static String KEY_PERMISSION_CALL_PHONE = "call_phone";
    public final static String KEY_PERMISSION_SEND_SMS = "send_sms";
    /**
     * Private like the internet key, so other classes can't name the constant, but query and
     * require still accept the literal string "location". It maps to ACCESS_FINE_LOCATION.
     */
    private final static String KEY_PERMISSION_LOCATION = "location";
    /**
     * The three keys from here on have no branch in either converter and are checked by
     * QueryPermission alone.
     */
    public final static String KEY_PERMISSION_SYSTEM_LOCATION = "system_location";
    public final static String KEY_PERMISSION_SYSTEM_NOTIFICATION = "system_notification";
    public final static String KEY_PERMISSION_REQUEST_INSTALL_PACKAGES = "request_install_packages";

    ///////////////////////////////////////////////////////

    public static class PermissionPage
    {
        /**
         * 跳转到权限设置界面
         */
        public static void gotoPage()
        {
            // Without a current activity there is nothing to start an intent from, so the call
            // does nothing.
            if(ljshell.thisPage == null) {

                return ;
            }

            // The private helpers read s_packageName as an extra or intent action, so it must be
            // set here before any of them runs.
            s_packageName = ljshell.thisPage.getPackageName();

            SystemParam systemParam = new SystemParam();
            String manufacture = systemParam.getManufacture();
            // Case-sensitive exact match on the label from SystemParam. Any other value, or a
            // known name spelled with different capitalization, opens the general settings screen.
            switch (manufacture)
            {
                case "HuaWei":
                    _gotoHuaWeiPage();
                    break;

                case "MeiZu":
                    _gotoMeiZuPage();
                    break;

                case "XiaoMi":
                    _gotoXiaoMiPage();
                    break;

                case "Sony":
                    _gotoSonyPage();
                    break;

                case "Oppo":
                    _gotoOppoPage();
                    break;

                case "LG":
                    _gotoLGPage();
                    break;

                case "Vivo":
                    _gotoVivoPage();
                    break;

                case "SamSung":
                    _gotoSamsungPage();
                    break;

                case "CoolPad":
                    _gotoCoolpadPage();
                    break;

                case "RamOS":
                    _gotoRamOSPage();
                    break;

                default:
                    _gotoNormalPage();
                    break;
            }
        }

        /**
         * 跳转到系统的位置信息界面
         */
        public static void gotoSystemLocationPage()
        {
            // Opens the system screen where location services are switched on. It does not open
            // the app's own permission settings.
            if(ljshell.thisPage == null) {

                return ;
            }

            Intent i = new Intent();  //隐式意图
            i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS); //直接String：android.settings.LOCATION_SOURCE_SETTINGS
            // NEW_TASK lets the settings screen start as its own task rather than inside the app's
            // back stack.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ljshell.thisPage.startActivity(i);
        }

        /**
         * 跳转到系统的通知
         */
        public static void gotoSystemNotificationPage()
        {
            // Despite its name, this opens the app-details settings screen for this package, built
            // from a "package:" URI. Notification switches are reached from there.
            if(ljshell.thisPage == null) {

                return ;
            }

            try
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", ljshell.thisPage.getPackageName(), null);
                intent.setData(uri);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                // A missing handler or any other start failure is only printed; no fallback screen
                // is tried.
                e.printStackTrace();
            }
        }

        /**
         * Opens the per-app "install unknown apps" screen. Below API 26 that screen does not exist
         * and the call returns without doing anything.
         */
        public static void gotoRequestInstallPackagesPage()
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // 26为ANDROID 8.0的SDK值

                return;
            }

            try
            {
                // This method does not check thisPage for null. A null activity throws inside the
                // try, and the exception is only printed.
                Uri packageURI = Uri.parse("package:" + ljshell.thisPage.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The usual pattern for the vendor helpers: check that the vendor package is installed,
         * start an explicit component inside it, and fall back to general settings if the package
         * is missing or the start throws.
         */
        private static void _gotoHuaWeiPage()
        {
            String packageName = "com.huawei.systemmanager";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                // The intent's action string is this app's package name. The explicit component
                // set below decides which activity actually opens.
                Intent intent = new Intent(s_packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName(packageName,
                        "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
                intent.setComponent(comp);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Has no installed-package check. It relies on the catch when no activity handles the
         * vendor action, and passes this app's package under the extra key "packageName".
         */
        private static void _gotoMeiZuPage()
        {
            try
            {
                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", s_packageName);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Delegates to the shared helper with a fixed package and activity class. That helper does
         * the installed check and the fallback.
         */
        private static void _gotoSonyPage()
        {
            _gotoPageWithPackageNameAndClassName("com.sonymobile.cta",
                    "com.sonymobile.cta.SomcCTAMainActivity");
        }

        /**
         * Points at an activity inside the stock settings package. A device without that class
         * throws on start and falls back to general settings.
         */
        private static void _gotoLGPage()
        {
            _gotoPageWithPackageNameAndClassName("com.android.settings",
                    "com.android.settings.Settings$AccessLockSummaryActivity");
        }

        /**
         * Starts the vendor's app-list screen without any extra naming this app.
         */
        private static void _gotoCoolpadPage()
        {
            String packageName = "com.yulong.android.security";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(packageName,
                        "com.yulong.android.security.ui.activity.dataprotection.AppListActivity");//酷派权限管理
                intent.setComponent(comp);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Has no known deep screen, so it launches the package's main launcher activity.
         */
        private static void _gotoOppoPage()
        {
            _gotoPageWithPackageName("com.coloros.safecenter");
        }

        private static void _gotoVivoPage()
        {
            String packageName = "com.iqoo.secure";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent intent = new Intent();
                // The extra key here is all lower case, "packagename", unlike the "packageName"
                // key used in _gotoMeiZuPage.
                intent.putExtra("packagename", s_packageName);
                intent.setComponent(new ComponentName(packageName,
                        "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"));
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Chooses the permission editor by the major version read from a system property. A
         * missing, unparsable or too-old version opens general settings instead.
         */
        private static void _gotoXiaoMiPage()
        {
            String rom = _getMiuiVersion();

            if(rom == null || rom.isEmpty()) {

                _gotoNormalPage();

                return ;
            }

            int code = 0;
            try
            {
                // Parses whatever follows the first "V". For "V10", indexOf gives 0, substring(1)
                // is "10" and code becomes 10. With no "V", indexOf is -1 and the whole string is
                // parsed, so "12" gives 12. "V12.5" throws NumberFormatException and falls back.
                code = Integer.parseInt(rom.substring(rom.indexOf("V") + 1));
            }
            catch(Exception e)
            {
                _gotoNormalPage();

                return ;
            }

            // Versions 0 to 5 get no editor screen. Only 6 and above go on.
            if (code < 6) {

                _gotoNormalPage();

                return ;
            }

            String packageName = "com.miui.securitycenter";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent i = new Intent();
                // Versions 6 and 7 use AppPermissionsEditorActivity; 8 and every later value use
                // PermissionsEditorActivity. For example, code 10 picks the second class.
                String className = (6 == code || 7 == code)
                        ? "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                                : "com.miui.permcenter.permissions.PermissionsEditorActivity";

                i.setClassName(packageName, className);
                i.putExtra("extra_pkgname", s_packageName);
                // The activity is named explicitly, and the custom action plus the "extra_pkgname"
                // extra tell it which app to show.
                i.setAction("miui.intent.action.APP_PERM_EDITOR");
                ljshell.thisPage.startActivity(i);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Targets the security settings activity inside the stock settings package, not a per-app
         * page.
         */
        private static void _gotoSamsungPage()
        {
            String packageName = "com.android.settings";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(packageName,
                        "com.android.settings.Settings$SecuritySettingsActivity");
                intent.setComponent(cn);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Opens the vendor security package's permission control activity. No extra names this
         * app.
         */
        private static void _gotoRamOSPage()
        {
            String packageName = "com.mediatek.security";

            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(packageName,
                        "com.mediatek.security.ui.PermissionControlPageActivity");
                intent.setComponent(cn);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Last resort for every other helper. A failure here is only printed, so the user may see
         * nothing at all. It does not check thisPage for null.
         */
        private static void _gotoNormalPage()
        {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            try
            {
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Finds the launcher activities that the given package declares and starts the first one
         * returned. An uninstalled package, an empty result or a failed start all lead to general
         * settings.
         */
        private static void _gotoPageWithPackageName(String packageName)
        {
            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            PackageManager pm = ljshell.thisPage.getPackageManager();
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageName);
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

            ResolveInfo ri = null;
            // The query returns an empty list, not null, when the package has no launcher
            // activity. That leaves ri null and takes the else branch.
            if(apps.size() > 0) {

                ri = apps.iterator().next();
            }
            if (ri != null)
            {
                String packageName2 = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                // Rebuilds a MAIN/LAUNCHER intent aimed at the exact component found, so it opens
                // the same screen a home-screen launch would.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(packageName2, className);

                intent.setComponent(cn);

                try
                {
                    ljshell.thisPage.startActivity(intent);
                }
                catch (Exception e)
                {
                    _gotoNormalPage();
                }
            }
            else
            {
                _gotoNormalPage();
            }
        }

        /**
         * Shared form of the explicit-component pattern. It checks that the package is installed,
         * starts packageName/className, and falls back to general settings.
         */
        private static void _gotoPageWithPackageNameAndClassName(String packageName, String className)
        {
            if(false == _isPackageExist(packageName)) {

                _gotoNormalPage();

                return ;
            }

            try
            {
                Intent intent = new Intent(s_packageName);
                intent.setComponent(new ComponentName(packageName, className));
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * Reads one system property by running the getprop command as a child process. Returns its
         * first output line, null if the command printed nothing, or "" after an IOException. The
         * caller treats null and "" alike.
         */
        private static String  _getMiuiVersion()
        {
            String propName = "ro.miui.ui.version.name";
            String line;
            BufferedReader input = null;
            Process p = null;

            try
            {
                // The command string has no quoting; the property name is a fixed constant.
                p = Runtime.getRuntime().exec("getprop " + propName);
                input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                line = input.readLine();
            }
            catch (IOException ex)
            {
                line = "";
                ex.printStackTrace();
            }
            finally
            {
                // Closing the reader and destroying the process in finally means the child process
                // is ended on both the success and the failure path.
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (p != null)
                {
                    p.destroy();
                }
            }
            return line;
        }

        /**
         * 判断对应包名的应用是否安装
         * @param packageName 包名
         * @return 接回值
         */
        private static boolean _isPackageExist(String packageName)
        {
            // Any installed package counts, whatever its state.
            PackageInfo packageInfo;
            try
            {
                // getPackageInfo throws NameNotFoundException for a package that is not installed.
                // The catch prints it and the method returns false.
                packageInfo = ljshell.thisPage.getPackageManager().getPackageInfo(packageName,0);
                if(packageInfo != null)
                {
                    return true;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Written only by gotoPage and read by the helpers it dispatches to, so it holds this
         * app's package name whenever they run.
         */
        private static String s_packageName;

    }

    /////////////////////////////////////////////////////////////////////

    public static class QueryPermission
    {
        /**
         * Log tag used only for the JSON parse error in query().
         */
        private static final String TAG = "SystemPermission$QueryPermission";

        /**
         * Takes {"query":["camera","location"]} and returns a JSON object keyed by each name, such
         * as {"camera":true,"location":false}. If parsing fails midway, whatever was added so far
         * is returned, which may be "{}".
         */
        public static String query(String param)
        {
            JSONObject queryReturn = new JSONObject();
            try
            {
                Object obj = new JSONTokener(param).nextValue();

                // A top-level value that is not an object throws ClassCastException. The generic
                // catch below catches it, not the JSONException branch.
                JSONArray queryArray = ((JSONObject) obj).getJSONArray("query");
                for (int i = 0; i < queryArray.length(); ++i)
                {
                    String permission = queryArray.getString(i);

                    // A repeated name simply overwrites its earlier entry. An unknown name is
                    // stored as false.
                    queryReturn.put(permission, _checkPermission(permission));
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Fail to parse json = " + param);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return queryReturn.toString();
        }

        /**
         * Public entry used by RequirePermission to test one local key.
         */
        public static boolean queryPermission(String permission)
        {
            return _checkPermission(permission);
        }

        /**
         * Dispatches a local key to its checker. isRuntimeSdk is true from API 23, where runtime
         * grants exist. Unknown keys return false, and a null key throws NullPointerException.
         */
        private static boolean _checkPermission(String permission)
        {
            boolean ret = false;
            boolean isRuntimeSdk = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

            if(permission.equals(KEY_PERMISSION_INTERNET)) {

                ret = QueryPermission._checkPermission_Internet(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_RECORD_AUDIO)) {

                ret = QueryPermission._checkPermission_RecordAudio(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_CAMERA)) {

                ret = QueryPermission._checkPermission_Camera(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_WRITE_EXTERNAL_STORAGE)) {

                ret = QueryPermission._checkPermission_WriteExternalStorage(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_READ_PHONE_STATE)) {

                ret = QueryPermission._checkPermission_ReadPhoneState(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_CALL_PHONE)) {

                ret = QueryPermission._checkPermission_CallPhone(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_SEND_SMS)) {

                ret = QueryPermission._checkPermission_SendSMS(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_LOCATION)) {

                ret = QueryPermission._checkPermission_Location(isRuntimeSdk);
            }
            else if(permission.equals(KEY_PERMISSION_SYSTEM_LOCATION)) {

                ret = QueryPermission._checkPermission_SystemLocation();
            }
            else if(permission.equals(KEY_PERMISSION_SYSTEM_NOTIFICATION)) {

                ret = QueryPermission._checkPermission_SystemNotification();
            }
            else if(permission.equals(KEY_PERMISSION_REQUEST_INSTALL_PACKAGES)) {

                ret = QueryPermission._checkPermission_RequestInstallPackages();
            }

            return ret;
        }

        /**
         * From API 23 this is a plain grant check; INTERNET is a normal permission granted at
         * install. Below that, it returns true only if a Wi-Fi or mobile network is connected, so
         * it reports connectivity rather than a grant.
         */
        private static boolean _checkPermission_Internet(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.INTERNET);
            }

            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) ljshell.thisPage.getSystemService(Context.CONNECTIVITY_SERVICE);

                // getAllNetworkInfo can return null. That case is treated as "no network".
                final NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
                if (null == infos)
                {
                    return false;
                }

                for (final NetworkInfo info : infos)
                {
                    int type = info.getType();
                    if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE)
                    {
                        if (info.getState() == NetworkInfo.State.CONNECTED)
                        {
                            return true;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return false;
        }

        /**
         * From API 23 this is the grant check. Below that, it tries to open and start a real
         * microphone recorder at 16000 Hz mono 16-bit, and any exception counts as denied.
         */
        private static boolean _checkPermission_RecordAudio(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.RECORD_AUDIO);
            }

            boolean bIsHasPermission = false;
            AudioRecord audioRecorder = null;
            try
            {
                int samplerate = 16000;
                int iMinBufSize = AudioRecord.getMinBufferSize(samplerate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code when the device rejects this
                // configuration, so no recorder is created.
                if (iMinBufSize < 0)
                {
                    return false;
                }
                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        samplerate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        iMinBufSize);

                //开始录音
                audioRecorder.startRecording();
                // 检测录音状态是否正常
                int state = audioRecorder.getRecordingState();
                // Both stopped and recording are accepted as a working state; any other value
                // returns at once, the recorder released below.
                if (state == AudioRecord.RECORDSTATE_STOPPED
                        || state == AudioRecord.RECORDSTATE_RECORDING)
                {
                    bIsHasPermission = true;
                }
                else
                {
                    return bIsHasPermission;
                }

                // The finally block releases the recorder again on every exit path, including the
                // early return above and both catch branches.
                audioRecorder.stop();
                audioRecorder.release();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                return false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                if (audioRecorder != null)
                {
                    audioRecorder.release();
                }
            }

            return bIsHasPermission;
        }

        /**
         * From API 23 this is the grant check. Below that, it first asks the app's camera manager
         * on the UI thread whether a camera is already open, and if not, opens the camera itself
         * to see whether the system allows it.
         */
        private static boolean _checkPermission_Camera(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.CAMERA);
            }

            // Handshake object shared with the UI-thread runnable. mValue carries the answer, and
            // mCanWait tells this thread whether the runnable has finished yet.
            final UIObject uiObject = new UIObject();
            ljshell.thisPage.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(ljCameraManager.getInstance().hasOpenedCamera()) {

                        uiObject.mValue = 1;
                    }
                    else {

                        uiObject.mValue = 0;
                    }

                    // The flag is cleared under the same lock the waiter holds, so the answer is
                    // seen whether the runnable finishes before or after the waiter reaches its
                    // lock.
                    synchronized (uiObject) {

                        uiObject.mCanWait = false;
                        uiObject.notify();
                    }
                }
            });

            try {

                synchronized(uiObject) {

                    // Testing mCanWait inside the lock stops a notify that has already happened
                    // from being missed. When called on the UI thread, runOnUiThread runs the
                    // runnable at once, so the flag is already false and no wait happens.
                    if(uiObject.mCanWait) {

                        uiObject.wait();
                    }
                }
            }
            catch (Exception e) {

                e.printStackTrace();
            }

            // mValue stays null if the wait was interrupted before the runnable ran; the code then
            // falls through to opening the camera itself.
            if(uiObject.mValue != null && (int)uiObject.mValue == 1){

                // An already-open camera proves access and avoids opening the device a second
                // time.
                return true;
            }

            boolean result = true;
            Camera mCamera = null;
            try
            {
                // Camera.open() with no argument returns null when the device has no back-facing
                // camera. That is reported as no access.
                mCamera = Camera.open();
                if (mCamera == null)
                {
                    result = false;
                }
                else
                {
                    try
                    {
                        // For two manufacturers a successful open is not taken as proof. One is
                        // tested by writing the camera's own parameters back. The other is tested
                        // by reading a private boolean field, mHasPermission, through reflection.
                        // Any exception in either test counts as denied.
                        String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
                        if (manufacturer.equals("MEIZU"))
                        {
                            // 通过设置相机参数检查相机是否真正可用
                            Camera.Parameters parameters = mCamera.getParameters();
                            mCamera.setParameters(parameters);
                        }
                        else if (manufacturer.equals("VIVO"))
                        {
                            // 读取相机对象内部的权限标记
                            Field field = mCamera.getClass().getDeclaredField("mHasPermission");
                            field.setAccessible(true);
                            boolean hasPermission = (boolean) field.get(mCamera);

                            if (!hasPermission)
                            {
                                result = false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        result = false;
                    }
                }
            }
            catch (Exception e)
            {
                result = false;
            }
            //关闭相机
            if (mCamera != null)
            {
                try
                {
                    // Release is needed so that later users, including the rest of the app, can
                    // open the camera again.
                    mCamera.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * This and the next three checkers grant-check on API 23 and up. Below that they return
         * true without probing anything.
         */
        private static boolean _checkPermission_WriteExternalStorage(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            return true;
        }

        private static boolean _checkPermission_ReadPhoneState(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.READ_PHONE_STATE);
            }

            return true;
        }

        private static boolean _checkPermission_CallPhone(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.CALL_PHONE);
            }

            return true;
        }

        private static boolean _checkPermission_SendSMS(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.SEND_SMS);
            }

            return true;
        }

        /**
         * From API 23 this is the fine-location grant check. Below that, it returns true only if
         * some enabled provider has a cached last location, so a device with no fix yet reports
         * false even when access is allowed.
         */
        private static boolean _checkPermission_Location(boolean isRuntimeSdk)
        {
            if(isRuntimeSdk) {

                return _checkPermissionBaseOnSystemFunction(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            try
            {
                LocationManager locationManager = (LocationManager) (ljshell.thisPage.getSystemService(Context.LOCATION_SERVICE));
                // Passing true limits the list to enabled providers. An empty list leads straight
                // to false.
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers)
                {
                    // 获得最后的位置信息
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (null != location)
                    {
                        return true;
                    }
                }
                return false;

            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Reports whether the GPS or network location provider is switched on, on any API level.
         * It is about device settings, not this app's grant.
         */
        private static boolean _checkPermission_SystemLocation()
        {
            try
            {
                LocationManager locationManager = (LocationManager) (ljshell.thisPage.getSystemService(Context.LOCATION_SERVICE));

                // 判断GPS模块是否开启
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // 判断是否可以网络定位
                boolean isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled || isNetEnabled)
                {
                    return true;
                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            return false;
        }

        private static boolean _checkPermission_SystemNotification()
        {
            // Asks the support library whether the user allows notifications for this app. There
            // is no null check on thisPage here.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ljshell.thisPage);
            return notificationManager.areNotificationsEnabled();
        }

        /**
         * Shared runtime check used on API 23 and up. A null activity counts as not granted.
         */
        private static boolean _checkPermissionBaseOnSystemFunction(String permission)
        {
            if(ljshell.thisPage == null) {

                return false;
            }

            if (ActivityCompat.checkSelfPermission(
                    ljshell.thisPage,
                    permission)
                    == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }

            return false;
        }

        /**
         * Below API 26 there is no per-app install permission to check, and the method reports
         * true.
         */
        private static boolean _checkPermission_RequestInstallPackages()
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // 26为ANDROID 8.0的SDK值

                return true;
            }

            // Reflects the per-app "install unknown apps" switch that
            // gotoRequestInstallPackagesPage opens.
            return ljshell.thisPage.getPackageManager().canRequestPackageInstalls();
        }

        /**
         * Mutable box written on the UI thread and read by the waiting thread. All flag changes
         * and waits go through its monitor.
         */
        private static class UIObject
        {
            private boolean mCanWait = true;
            /**
             * Holds a boxed 0 or 1 once the runnable has run; null means it never ran.
             */
            private Object mValue = null;
        }
    }

    /////////////////////////////////////////////////////////////////////

    public static class RequirePermission
    {
        /**
         * Requests a fixed set of eight Android permissions with request code 0, on API 23 and up
         * only. ACCESS_COARSE_LOCATION is included though no local key maps to it.
         */
        public static void requestAllPermission()
        {
            if (ljshell.thisPage == null)
            {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                return ;
            }

            String[] permissions = new String[] {

                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            ActivityCompat.requestPermissions(ljshell.thisPage, permissions, 0);
        }

        /**
         * Replies through returnRequireValue with authName when the answer is known at once.
         * Otherwise it starts a system request using authName as the request code and sends
         * nothing itself.
         */
        public static void require(int authName, String requireJson)
        {
            List<String> permission = new ArrayList<>();
            boolean bParsed = _parseRquire(requireJson, permission);

            // Both replies are built up front from the parsed keys. Each marks every key with the
            // same result, so no reply reports a per-key outcome.
            String successReturn = _buildNoramlRetrun(authName, permission, true);
            String failReturn = _buildNoramlRetrun(authName, permission, false);

            if(!bParsed || ljshell.thisPage == null) {

                // 解析失败
                returnRequireValue(authName, failReturn);

                return ;
            }

            // 没有需要申请的权限，直接通过
            if(permission.size() == 0) {

                returnRequireValue(authName, successReturn);

                return ;
            }

            // 如果有无法识别的权限，失败
            for (int i = 0; i < permission.size(); ++i) {

                // Example: ["camera","system_location"] fails here because system_location
                // converts to "". The whole request is rejected before anything is asked of the
                // system.
                String sysPermission = convertLocalPermissionToSysPermission(permission.get(i));
                if(sysPermission.isEmpty()){

                    returnRequireValue(authName, failReturn);

                    return ;
                }
            }

            // 判断权限是否已经满足
            boolean bHasEnoughPermission = true;
            for (int i = 0; i < permission.size(); ++i) {

                // Stops at the first key not granted. On API 23 and up this is the runtime grant
                // check; below that it is the probe in QueryPermission.
                boolean permitted = QueryPermission.queryPermission(permission.get(i));
                if(!permitted) {

                    bHasEnoughPermission = false;
                    break;
                }
            }

            if(bHasEnoughPermission) {

                returnRequireValue(authName, successReturn);

                return ;
            }

            // 6.0之后，执行权限申请
            // Below API 23 nothing can be requested at runtime, so a missing grant is final.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                // For example, on API 22 a "location" key with no cached fix reaches here and gets
                // the fail reply.
                returnRequireValue(authName, failReturn);

                return ;
            }

            String[] sysPermission = new String[permission.size()];
            for (int i = 0; i < permission.size(); ++i) {
                // Every key was already shown to convert to a non-empty name above, so this array
                // holds no empty entries.
                sysPermission[i] = convertLocalPermissionToSysPermission(permission.get(i));
            }
            // authName doubles as the request code, so a result handler can tie the system's
            // answer back to this call.
            ActivityCompat.requestPermissions(ljshell.thisPage, sysPermission, authName);
        }

        /**
         * Encodes the reply with the platform default charset. It passes 4000, the auth name, two
         * zeros, the byte length and the bytes to Cocos2dxHelper.SendJavaReturnBuf.
         */
        public static void returnRequireValue(int authname, String retValue)
        {
            byte[] retBytes = retValue.getBytes();
            Cocos2dxHelper.SendJavaReturnBuf(4000, authname,  0, 0, retBytes.length, retBytes);
        }

        /**
         * Expects {"require":[{"permissionkey":"camera"}, ...]}. Any missing field, wrong type or
         * non-object item returns false, possibly with some keys already added. An empty array
         * returns true with an empty list, which require() answers with success.
         */
        private static boolean _parseRquire(String requireJson, List<String> requireList)
        {
            try
            {
                Object obj = new JSONTokener(requireJson).nextValue();
                JSONArray requireArray = ((JSONObject) obj).getJSONArray("require");
                for (int i = 0; i < requireArray.length(); ++i)
                {
                    JSONObject requireItem = requireArray.getJSONObject(i);
                    requireList.add(requireItem.getString("permissionkey"));
                }
            }
            catch (Exception e)
            {
                return false;
            }

            return true;
        }

        /**
         * Builds a reply of the form
         * {"authname":7,"permission":true,"detail":[{"permissionkey":"camera","result":true}]}.
         * Every detail entry repeats the overall success flag. If put throws, the partly built
         * object is still returned.
         */
        private static String _buildNoramlRetrun(int authName, List<String> requireList, boolean success)
        {
            JSONObject retObj = new JSONObject();
            JSONArray detailArray = new JSONArray();

            try {

                retObj.put("authname", authName);
                retObj.put("permission", success);

                for (int i = 0; i < requireList.size(); ++i) {

                    JSONObject detailItem = new JSONObject();
                    detailItem.put("permissionkey", requireList.get(i));
                    detailItem.put("result", success);
                    detailArray.put(detailItem);
                }

                retObj.put("detail", detailArray);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return retObj.toString();
        }
    }
}
