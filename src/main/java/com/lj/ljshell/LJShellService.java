/*
 * Runs a background push client for the app: a worker thread reads login data from JSON files on
 * external storage, opens a TCP socket to a notice server, logs in, and parses length-prefixed
 * frames of a name and a JSON body. Each Push.Notification frame is either broadcast to a
 * registered intent or counted in a per (app, sub) NoticeInfo entry, and the counts show as one
 * system notification with id 1 plus a launcher badge. A broadcast receiver registered in onCreate
 * turns commands into volatile flags and intent registrations, which the thread loop polls on each
 * pass. listNotice is shared between receiver and thread under its own lock, and the single
 * Notification.Builder must exist before the thread starts. The loop stops when onDestroy clears
 * the thread field.
 */
package com.lj.ljshell;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Bound Service holding all notice state; the receiver runs on the main thread and
 * LJShellServiceThread runs the socket loop, and they talk through the fields below.
 */
public class LJShellService extends Service
{
	/**
	 * One builder is reused for every notification, so sound and defaults set for one notify call
	 * must be reset afterwards.
	 */
	private Notification.Builder builder;
	private NotificationManager notificationManger;
	private ServiceReceiver serviceReceiver ;
	
	/**
	 * Set by the Kickout, Logout and CloseSocket commands on the main thread and read by the
	 * worker loop, which keeps the socket closed while any is true until a Logined command clears
	 * them.
	 */
	private volatile boolean bKickout = false;
	private volatile boolean bLogout = false;
	private volatile boolean bCloseSocket = false;
	/**
	 * Makes ShowOnOffNotice run only once per kickout or logout episode; the loop sets it false
	 * again on each normal pass.
	 */
	private boolean bShowKickoutNotice = true;
	/**
	 * True after another-device login codes or Net.Close; the loop then waits until
	 * ShareSettings.json holds a different lastlogintime.
	 */
	private boolean bWaitNextLogin = false;
	/**
	 * lastlogintime from the latest ReadUserInfo; the Old value is the one saved when waiting
	 * began, and the two are compared to detect a fresh login.
	 */
	private int nljshelllastLoginTime = 0;
	private int nOldljshelllastLoginTime = 0;
	
	/**
	 * Set by NoticeInfo.OnNotification and consumed by ShowAllNotice on the worker thread;
	 * lastUpdatedNotice is the entry whose ticker should be shown next.
	 */
	private boolean bNoticeUpdated = false;
	private NoticeInfo lastUpdatedNotice = null;
	/**
	 * True when the pending notice should ring; it is turned off by a user setting "Ring<id>" = 0
	 * and cleared once a sound or vibration has played.
	 */
	private boolean bNoticeRing = false;
	private boolean bNoticeVoice = true;
	private boolean bNoticeVibrator = true;
	/**
	 * Previous ticker text, kept so that an identical new ticker can be made to differ.
	 */
	private String strTickerTextOld = null;
	
	/**
	 * Time of the last ringing notice; rings within 3 seconds of it are silenced unless the notice
	 * is important.
	 */
	private long timeLastShowNotice = 0;
	private long timeLastRepeatImportNotice = 0;
	private JSONObject jsonUserSettings = null;
	
	/**
	 * Per (app, sub) notice counters and targets; every access in this class holds the list's own
	 * monitor.
	 */
	private final ArrayList<NoticeInfo> listNotice = new ArrayList<>();
	/**
	 * Cached NickName.json contents, reloaded when older than 10 minutes.
	 */
	private JSONObject jsonNickNameList = null;
	private long timeLoadNickNameList = 0;
	
	/**
	 * Broadcast target registered with app id 0; when set it receives notices that have no own
	 * intent, and it stops repeat ringing.
	 */
	private Intent intentLobby = null;

	/**
	 * Remaining repeat rings for an important notice; OnNotification sets it to 5 and
	 * ShowAllNotice counts it down.
	 */
	private int cnImportNoticeRing = 0;
	private boolean bAlive = false;
	
	private boolean bNoticeSent = false;

	private boolean bForeGround = false;

	/**
	 * Time the app went to background, or 0 while in foreground; read when it returns to
	 * foreground.
	 */
	private long timeBackground = 0;
	
	public class LocalBinder extends Binder { }

	private Context context ;

	/**
	 * Volatile because the receiver may close it from the main thread while the worker thread uses
	 * it.
	 */
	private volatile Socket socket = null;
	private final IBinder binder = new LocalBinder();
	/**
	 * The worker loop runs only while this field points to that thread; onDestroy sets it to null
	 * to stop it.
	 */
	private volatile LJShellServiceThread thread = null;

	private String strDataPath = "";
	private String strSharePath = "";
	private String strUserPath = "";

	private String strNoticeServer = "";
	private int nNoticeServerPort = 0;
	/**
	 * Connect timeout and idle time before a Ping, in seconds; ReadUserInfo keeps it in 5..600 and
	 * falls back to 30.
	 */
	private int nSocketTimeout = 30;
	private int cnHeartBeatSecond = 60;

	private boolean bNewDevice = true;
	/**
	 * Volatile because the Logined command zeroes it on the main thread, which makes the worker
	 * reread the user files.
	 */
	private volatile int nUserID = 0;
	private int nOldUserID = 0;
	private String strToken = "";
	private String strDeviceName = "";
	private int nDeviceType = 0;
	private int nLJShellVersion = 0;
	
	/**
	 * Only clears all notice state; called on login commands and when the loop enters a kickout or
	 * logout.
	 */
	private void ShowOnOffNotice()
	{
		ClearAllNotice();
	}

	private void ClearAllNotice()
	{
		// Counters are zeroed in place so that the entries and their registered intents survive.
		synchronized (listNotice)
		{
			for (int i=0; i<listNotice.size(); i++)
				listNotice.get(i).m_cnNotice = 0;
		}
		// Notification id 1 is the single summary notification used throughout this class.
		notificationManger.cancel(1);
		cnImportNoticeRing = 0;
		ShortcutBadger.applyCount(getApplicationContext(), 0);
	}
	
	/**
	 * Posts the builder's notification with the given defaults and sets the unread count shown by
	 * the launcher.
	 */
	private void updateNotification(int defaults, int cnNotice)
	{
		boolean bCountSet = false;
		
		builder.setDefaults(defaults);
		
		Notification notification = builder.getNotification();
		try {
			// The count is first set by reflection through a field named extraNotification and its
			// setMessageCount method; any failure here (field missing, not accessible, method
			// absent) is swallowed and bCountSet stays false.
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, cnNotice);
			bCountSet = true;
		} catch (Exception e) {
		}
		notificationManger.notify(1, notification);
		
		// Without the reflective count, ShortcutBadger sets the icon badge instead, so the count
		// is applied exactly one way.
		if (!bCountSet)
		{
			ShortcutBadger.applyCount(getApplicationContext(), cnNotice);
		}
	}
	
	/**
	 * Called from the worker loop on every idle pass; either repeats the ring of an important
	 * notice or shows the latest updates.
	 */
	private void ShowAllNotice()
	{
		int cnNotice;
		
		if (!bNoticeUpdated)
		{
			// A registered lobby intent means the app handles notices itself, so repeat ringing is
			// cancelled.
			if (intentLobby != null)
				cnImportNoticeRing = 0;
			if (cnImportNoticeRing > 0)
			{
				long timeNow = System.currentTimeMillis();
				// Repeats are at least 10 minutes apart; with 5 rings set at time 0 and no
				// clearing, they fire at about 10, 20, 30, 40 and 50 minutes.
				if (timeNow-timeLastRepeatImportNotice < 10*60*1000)
					return ;
				
				String strSoundFile = "file://" + strSharePath + "/newmsg.wav";
				Uri soundUri = Uri.parse(strSoundFile);
				builder.setSound(soundUri);
				
				int defaults = 0;
			    if (bNoticeVibrator)
	    			defaults = Notification.DEFAULT_VIBRATE;
			    
				builder.setDefaults(defaults);    
				Notification notification = builder.getNotification();
				notificationManger.notify(1, notification);
				// Sound is removed right after posting so later updates through the shared builder
				// stay silent.
				builder.setSound(null);

				--cnImportNoticeRing;
				timeLastRepeatImportNotice = timeNow;
			}
			
			return ;
		}
		
		cnNotice = 0;
		// Total unread count over all entries; only positive counters add to it.
		synchronized (listNotice)
		{
			for (int i=0; i<listNotice.size(); i++)
			{
				NoticeInfo ni = listNotice.get(i);
				if (ni.m_cnNotice > 0)
					cnNotice += ni.m_cnNotice;
			}
		}
		
		// Content text of the summary, "You have %d new messages", e.g. 3 with counts 2 and 1.
		String msgFmt = "您有%d条新消息";
		builder.setContentText(String.format(msgFmt, cnNotice));
		builder.setWhen(System.currentTimeMillis());
		
		// Cleared before showing; it is set again below if another entry still has new notices, so
		// the next pass refreshes the count.
		bNoticeUpdated = false;
		if (lastUpdatedNotice != null)
		{
			// Only the last updated entry shows a ticker and may ring; other entries with pending
			// notices are picked up on the next call.
			lastUpdatedNotice.ShowNotice(cnNotice);
			lastUpdatedNotice = null;
			
			synchronized (listNotice)
			{
				for (int i=0; i<listNotice.size(); i++)
				{
					NoticeInfo ni = listNotice.get(i);
					if (ni.m_cnNewNotice != 0)
					{
						bNoticeUpdated = true;
						break;
					}
				}
			}
		}
		else
		{
			// Without a last updated entry the summary is refreshed silently with no defaults.
			updateNotification(0, cnNotice);
		}
	}
	
	public Notification.Builder getBuilder()
	{
		return builder;
	}

	/**
	 * Finds or creates the entry for (app, sub) and passes the push to it; an important notice
	 * first arms 5 repeat rings.
	 */
	private boolean OnNotification(int nAppID, int nSubID,
			long timePush, int nFromID, int nGroupID, int nBadge, String strContent)
	{
		if (IsImportNotice(nAppID, nSubID))
		{
			cnImportNoticeRing = 5;
			timeLastRepeatImportNotice = System.currentTimeMillis();
		}
		
		synchronized (listNotice)
		{
			for (int i=0; i<listNotice.size(); i++)
			{
				NoticeInfo ni = listNotice.get(i);
				if (ni.m_nAppID == nAppID && ni.m_nSubID == nSubID)
					return ni.OnNotification(timePush, nFromID, nGroupID, nBadge, strContent);
			}
			
			NoticeInfo ni = new NoticeInfo(nAppID, nSubID);
			listNotice.add(ni);
			return ni.OnNotification(timePush, nFromID, nGroupID, nBadge, strContent);
		}
	}

	/**
	 * Sets the data and share paths under external storage and creates the share directory;
	 * returns false when storage is not mounted, leaving the paths empty.
	 */
	private boolean GetSharePath()
	{
		String sdcardState = Environment.getExternalStorageState();
		if (!sdcardState.equals(Environment.MEDIA_MOUNTED))
			return false;
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
	    
	    strDataPath = sdcardPath + "/" + ljshell.getAppDocRootName();
	    strSharePath = strDataPath + "/share";
	    
	    File shareDir = new File(strSharePath);
	    if (!shareDir.exists())
	    	shareDir.mkdirs();
	    
	    return true;
	}
	
	/**
	 * Reads the whole file as UTF-8 using available() as its size; any error or an empty file
	 * gives "".
	 */
	private String ReadTextFile(String strPath)
	{
		String strTextFile = "";
		File f = new File(strPath); 
		try (FileInputStream fis = new FileInputStream(f)) { 
			int iLength = fis.available(); 
			if (iLength <= 0)
				return "";
			byte [] buffer = new byte[iLength]; 
			fis.read(buffer); 
			strTextFile = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) { 
			return "";
		}
		return strTextFile;
	}
	
	private boolean WriteTextFile(String strPath, String strContent)
	{
		File f = new File(strPath); 
		try (FileOutputStream fos = new FileOutputStream(f)) { 
			fos.write(strContent.getBytes("UTF-8"));
		} catch (Exception e) { 
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null on a parse error; a top-level value that is not an object throws
	 * ClassCastException, which this method does not catch.
	 */
	private JSONObject JsonFromString(String strJson)
	{
		JSONObject jsonObject = null;
		try
		{
			JSONTokener jsonParser = new JSONTokener(strJson);
			Object objJson = jsonParser.nextValue();
			jsonObject = (JSONObject) objJson;
		}
		catch (JSONException e)
		{
			jsonObject = null;
		}
		return jsonObject;
	}
	
	private JSONObject ReadJsonFile(String strJsonFile)
	{
		String strJson = ReadTextFile(strJsonFile);
		if (strJson.isEmpty())
			return null;
		
		return JsonFromString(strJson);
	}
	
	private boolean SaveJsonFile(JSONObject jsonObject, String strJsonFile)
	{
		return WriteTextFile(strJsonFile, jsonObject.toString());
	}
	
	/**
	 * Returns the nickname for a user id from NickName.json in the share path, or null for id 0, a
	 * missing file or an unknown id.
	 */
	public String GetNickName(int nUserID)
	{
		if (nUserID == 0)
			return null;
		
		long timeNow = System.currentTimeMillis();
		// The file is reread when it has not been loaded or the cache is over 10 minutes old;
		// while the file is missing it is retried on every call.
		if (jsonNickNameList == null || timeNow-timeLoadNickNameList > 10*60*1000)
		{
			String strNickNameFile = "NickName.json";
			jsonNickNameList = ReadJsonFile(strSharePath + "/" + strNickNameFile);
			if (jsonNickNameList == null)
				return null;
			
			timeLoadNickNameList = System.currentTimeMillis();
		}
		
		try
		{
			// Keys are "N" plus the id, e.g. user 42 is looked up as "N42".
			String key = String.format("N%d", nUserID);
			return jsonNickNameList.getString(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Loads UserSettings.json from the user path; voice and vibration default to on and are turned
	 * off only by a stored value of 0.
	 */
	private boolean ReadUserPrivateSettings()
	{
		String strSetting = strUserPath + "/UserSettings.json";
		jsonUserSettings = ReadJsonFile(strSetting);
		
		bNoticeVoice = true;
		bNoticeVibrator = true;
		if (jsonUserSettings != null)
		{
			if (jsonUserSettings.has("NewMsgVoice"))
				bNoticeVoice = jsonUserSettings.optInt("NewMsgVoice", 1) == 0 ? false : true;
			if (jsonUserSettings.has("NewMsgVibrator"))
				bNoticeVibrator = jsonUserSettings.optInt("NewMsgVibrator", 1) == 0 ? false : true;
		}
		
		return true;
	}
	
	/**
	 * Loads ShareSettings.json and fills the login, device and server fields; returns true only
	 * when a nonzero user id was read, and then creates the user directory and loads the private
	 * settings.
	 */
	private boolean ReadUserInfo()
	{
		String strShareSetting = strSharePath + "/ShareSettings.json";
		
		// Stays true when the file is missing; the loop uses it to skip the kickout notice clear
		// on a new device.
		bNewDevice = true;
		
		JSONObject jsonObject = ReadJsonFile(strShareSetting);
		if (jsonObject == null)
			return false;
		
		try {
			int newDevice = jsonObject.optInt("new_device", 1);
			if (newDevice != 1)
				bNewDevice = false;
			
			JSONObject jsonLoginUserInfo = jsonObject.getJSONObject("LoginUserInfo");
			nUserID = jsonLoginUserInfo.getInt("uid");
			strToken = jsonLoginUserInfo.getString("logintoken");
			if(nUserID>0)
			{
				nljshelllastLoginTime = jsonLoginUserInfo.optInt("lastlogintime", 0);
			}

			// Default server in "host : port" form; host and port are split at the first colon and
			// trimmed below, giving port 8084 here.
			String strNoticeServer = "push.service.example : 8084";
			if (jsonObject.has("setting"))
			{
				JSONObject jsonSetting = jsonObject.getJSONObject("setting");
				if (jsonSetting.has("NoticeServer"))
					strNoticeServer = jsonSetting.getString("NoticeServer");
				if (jsonSetting.has("SocketTimeout"))
					nSocketTimeout = jsonSetting.getInt("SocketTimeout");
				
				// Out-of-range or missing values fall back: socket timeout to 30 and heartbeat to
				// 60 seconds.
				if (nSocketTimeout < 5 || nSocketTimeout > 10*60)
					nSocketTimeout = 30;
				
				if (jsonSetting.has("HeartBeatSecond"))
					cnHeartBeatSecond = jsonSetting.getInt("HeartBeatSecond");

				if (cnHeartBeatSecond < 5 || cnHeartBeatSecond > 10*60)
					cnHeartBeatSecond = 60;
			}
			
			strDeviceName = jsonObject.optString("device_name");
			// Without a device name the login is treated as absent and this call blocks the
			// calling thread for 10 seconds, which spaces out retries from the worker loop.
			if (strDeviceName.isEmpty())
			{
				nUserID = 0;
				strToken = null;
				Thread.sleep(10*1000) ;
				return false;
			}
			
			nDeviceType = jsonObject.optInt("device_type", 4);
			nLJShellVersion = jsonObject.optInt("version", 0);
			
			int sepIndex = strNoticeServer.indexOf(':');
			// With no colon, or one at index 0, the previous host and port are kept; a non-numeric
			// port throws into the catch below, which clears the login.
			if (sepIndex > 0)
			{
				this.strNoticeServer = strNoticeServer.substring(0, sepIndex).trim();
				nNoticeServerPort = Integer.parseInt(strNoticeServer.substring(sepIndex+1).trim());
				if (nNoticeServerPort == 0)
					nNoticeServerPort = 80;
			}
			
		} catch (Exception e) {
			nUserID = 0;
			strToken = null;
		}
		
		if (nUserID == 0)
			return false;
		
		// Per-user directory, e.g. user 42 gives "<dataPath>/share/user/42".
		strUserPath = String.format("%s/share/user/%d", strDataPath, nUserID);
	    File userDir = new File(strUserPath);
	    if (!userDir.exists())
	    	userDir.mkdirs();
	    
		ReadUserPrivateSettings();
		
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	/**
	 * Registers the command receiver, prepares the shared builder, then starts the worker thread
	 * last, because the thread uses the builder and paths.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.w("LJService", "starting ...");
		
		context = getApplicationContext();
		serviceReceiver = new ServiceReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.lj.ljshell.SERVICERECEIVER");
    	// Only senders holding this permission string can deliver commands to the receiver.
    	registerReceiver(serviceReceiver, filter,
    			"com.lj.ljshell.internal.receiver", null);
		
		notificationManger = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		Intent homeintent = new Intent(context, ljshell. class) ;
		homeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent. getActivity(context, 0, homeintent, 0);
                
		builder = new Notification.Builder(context);
		Resources res = context.getResources();
		// The large icon is looked up by resource name in the package and decoded once for the
		// builder.
		int iconBigID = res.getIdentifier("largeicon", "drawable", "com.lj.ljshell");
		String tickerText = res.getString(R.string.notice_title);
        builder.setContentIntent(pendingIntent)  
            .setSmallIcon(R.drawable.icon)  
            .setLargeIcon(BitmapFactory.decodeResource(res, iconBigID))  
            .setAutoCancel(true)
            .setContentTitle(tickerText);
        
        thread = new LJShellServiceThread();
        thread.start();
    }

	@Override
	public void onDestroy()
	{
		unregisterReceiver(serviceReceiver);
		LJShellServiceThread oldThread = thread;
		thread = null;	// ends the thread's loop
		// Interrupting wakes the thread from a sleep so it can see the cleared thread field and
		// stop.
		oldThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Handles commands sent with the "cmd" extra; param1 and param2 carry app and sub ids for the
	 * notice commands.
	 */
	public class ServiceReceiver extends BroadcastReceiver
	{
		private final String TAG = "ServiceReceiver";

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
        	String cmd = intent.getStringExtra("cmd");
			int nAppID = intent.getIntExtra("param1", 0);
			int nSubID = intent.getIntExtra("param2", 0);

    		Log.i(TAG, "onReceive - " + cmd);
        	if (cmd.equals("ForeGround"))
        	{
        		Log.w("LJService", "onForeGround");
				ClearAllNotice();
				bForeGround = true;
				// After more than 60 seconds in background the socket is closed; the worker then
				// finds it closed, drops it and reconnects.
				if (socket != null && timeBackground != 0)
				{
					long timeInBackground = System.currentTimeMillis() - timeBackground;
					if (timeInBackground > 60 * 1000)
					{
						try{
							if (socket != null)
							{
								socket.close();
							}
						} catch (Exception e){
						}
					}
				}
				timeBackground = 0;
				return ;//ignore other cmd
        	}
			if (cmd.equals("BackGround"))
			{
				Log.w("LJService", "onBackGround");
				bForeGround = false;
				timeBackground = System.currentTimeMillis();
				return ;//ignore other cmd
			}
        	if (cmd.equals("Logined"))
        	{
        		Log.w("LJService", "onLogined");
        		// The user id is reported before being zeroed; nOldUserID keeps it so the worker
        		// can tell whether the user from the files changed.
        		CrashReport.setUserId(String.valueOf(nUserID));
				nOldUserID = nUserID;
        		// Zeroing the id makes the worker reread ShareSettings.json on its next pass.
        		nUserID = 0;
				strToken = null;
				bKickout = false;
				bLogout = false;
				bCloseSocket = false;
				ShowOnOffNotice();
			}
        	else if (cmd.equals("Logout"))
        	{
        		Log.w("LJService", "onLogout");
				bLogout = true;
				bCloseSocket = false;
			}
        	else if (cmd.equals("Kickout"))
        	{
        		Log.w("LJService", "Kickout");
				bKickout = true;
				bCloseSocket = false;
			}
        	else if (cmd.equals("CloseSocket"))
        	{
        		Log.w("LJService", "onCloseSocket");
				bCloseSocket = true;
			}
        	else if (cmd.equals("UserSettingsChanged"))
        	{
        		Log.w("LJService", "UserSettingsChanged");
				ReadUserPrivateSettings();
			}
        	else if (cmd.equals("AppListChanged"))
        	{
        		Log.w("LJService", "AppListChanged");
				
				// Clearing cached names makes GetName reread applist.json on next use.
				synchronized (listNotice)
				{
			        for (int i=0; i<listNotice.size(); i++)
			        {
			        	NoticeInfo ni = listNotice.get(i);
			        	ni.m_strName = null;
			        }
				}
			}
        	else if (cmd.equals("RegisterNotice"))
        	{
        		Log.w("LJService", "RegisterNotice");
                String strAction = intent.getStringExtra("str");
                // App id 0 registers the lobby intent, whatever the sub id is.
                if (nAppID == 0)
                {
                	intentLobby = new Intent(strAction);
                	bAlive = true;
                	return ;
                }
                
        		// An existing entry keeps its counters reset by SetAction; an unknown pair gets a
        		// new entry with the action attached.
        		synchronized (listNotice)
        		{
					for (int i=0; i<listNotice.size(); i++)
					{
						NoticeInfo ni = listNotice.get(i);
						if (ni.m_nAppID == nAppID && ni.m_nSubID == nSubID)
						{
							ni.SetAction(strAction);
							return ;
						}
					}
					NoticeInfo ni = new NoticeInfo(nAppID, nSubID);
					ni.SetAction(strAction);
					listNotice.add(ni);
        		}
        	}
        	else if (cmd.equals("UnregisterNotice"))
        	{
        		// Only the pair (0, 0) removes the lobby intent; other pairs detach the intent
        		// from a matching entry, and an unknown pair changes nothing.
        		if (nAppID == 0 && nSubID == 0)
        		{
        			intentLobby = null;
        			bAlive = false;
        			return ;
        		}
        		
        		synchronized (listNotice)
        		{
					for (int i=0; i<listNotice.size(); i++)
					{
						NoticeInfo ni = listNotice.get(i);
						if (ni.m_nAppID == nAppID && ni.m_nSubID == nSubID)
						{
							listNotice.get(i).SetAction(null);
							return ;
						}
					}
        		}
        	}
		}
	}

	/**
	 * Per (app, sub) notice state: its broadcast target, unread count, new count since last shown,
	 * and the most recent senders.
	 */
	private class NoticeInfo
	{
		public int m_nAppID;
		public int m_nSubID;
		/**
		 * Unread count shown in the summary, while m_cnNewNotice counts pushes not yet shown as a
		 * ticker.
		 */
		public int m_cnNotice;
		public String m_strName;
		public Intent m_intent;
		
		int m_cnNewNotice;
		/**
		 * Sender ids in order of last push, without duplicates; a repeat sender moves to the end.
		 */
		private ArrayList<Integer> m_listFrom = new ArrayList<Integer>();
		
		NoticeInfo(int nAppID, int nSubID)
		{
			m_nAppID = nAppID;
			m_nSubID = nSubID;
			m_cnNotice = 0;
			m_cnNewNotice = 0;
		}
		/**
		 * Resets both counters and sets or clears the target intent; with pending unread notices
		 * the summary is refreshed first, this entry's count now being zero.
		 */
		public void SetAction(String strAction)
		{
			int cnOldNotice = m_cnNotice;
			m_cnNotice = 0;
			m_cnNewNotice = 0;
			if (strAction == null)
			{
				m_intent = null;
			}
			else
			{
				if (cnOldNotice > 0)
					ShowAllNotice();
				m_intent = new Intent(strAction);
			}
		}
		/**
		 * Broadcasts the push when a target intent exists, otherwise counts it and marks it for
		 * display; both paths return true.
		 */
		boolean OnNotification(long timePush,
				int nFromID, int nGroupID, int nBadge, String strContent)
		{
			Intent intent;
			
			intent = m_intent;
			// An entry's own intent takes priority over the lobby intent.
			if (intent == null)
				intent = intentLobby;

			if (intent != null)
			{
				Bundle bundle = new Bundle();
		    	bundle.putString("cmd", "notice");
		    	bundle.putInt("appid", m_nAppID);
		    	bundle.putInt("subid", m_nSubID);
		    	bundle.putInt("from", nFromID);
		    	bundle.putLong("time", timePush);
		    	bundle.putInt("zoneid", nGroupID);
		    	bundle.putInt("badge", nBadge);
		    	bundle.putString("msg", strContent);
		    	
		    	intent.putExtras(bundle);
	            // The package restriction keeps the broadcast inside the app's own package; a
	            // delivered notice is not counted.
	            intent.setPackage("com.lj.ljshell");
	            sendBroadcast(intent);
	            
	            bNoticeSent = true;
				return true;
			}
			
			++m_cnNewNotice;
			++m_cnNotice;
			
			// Sender tracking and ring choice apply only to pushes with a positive sender id.
			if (nFromID > 0)
			{
				for (int i=0; i<m_listFrom.size(); i++)
				{
					if (m_listFrom.get(i) == nFromID)
					{
						m_listFrom.remove(i);
						break;
					}
				}
				
				m_listFrom.add(nFromID);
				
				if (!bNoticeRing)
				{
					bNoticeRing = true;
					if (jsonUserSettings != null)
					{
						String fieldName;
						// The ring setting is keyed by group when there is one, else by sender,
						// e.g. group 0 and sender 42 checks "Ring42"; a missing key counts as on.
						if (nGroupID != 0)
							fieldName = String.format("Ring%d", nGroupID);
						else
							fieldName = String.format("Ring%d", nFromID);
						if (jsonUserSettings.optInt(fieldName, 1) == 0)
							bNoticeRing = false;
					}
				}
			}
			
			// The worker thread shows this entry on its next idle pass through ShowAllNotice.
			lastUpdatedNotice = this;
			bNoticeUpdated = true;
			
			return true;
		}
		
		/**
		 * Returns the cached display name, or a fixed name for apps 201 and 102, or app_name from
		 * applist.json, with a fixed fallback name when none is found.
		 */
		public String GetName()
		{
			if (m_strName != null && !m_strName.isEmpty())
				return m_strName;
			
			if (m_nAppID == 201)
			{
				m_strName = "乐信";
			}
			else if (m_nAppID == 102)
			{
				m_strName = "朋友圈";
			}
			else
			{
				try
				{
					String strAppList = strUserPath + "/" + "applist.json";
					JSONObject jsonAppList = ReadJsonFile(strAppList);
					// With no file the empty object makes getJSONArray throw, which leads to the
					// fallback name.
					if (jsonAppList == null)
						jsonAppList = new JSONObject();
					JSONArray jsonArrayApps = jsonAppList.getJSONArray("app");
					for (int i=0; i<jsonArrayApps.length(); i++)
					{
						JSONObject jsonApp = jsonArrayApps.getJSONObject(i);
						if (jsonApp.optInt("app_id") == m_nAppID)
						{
							m_strName = jsonApp.optString("app_name");
							break;
						}
					}
				}
				catch (JSONException e)
				{
					m_strName = null;
				}
				
				if (m_strName == null || m_strName.isEmpty())
					m_strName = "乐教推送";
			}

			return m_strName;
		}
		
		/**
		 * Shows the ticker for this entry's new notices, rings when allowed, posts the summary
		 * with the total count, and then resets the new count and sender list.
		 */
		public void ShowNotice(int nTotalNotice)
		{
			if (m_cnNewNotice == 0)
				return ;
			
			String from = new String();
			int cn = 0;
			// Names are taken from the most recent sender backwards, skipping ids without a
			// nickname and stopping after four, e.g. senders 7, 9, 12, 15, 20 give the names for
			// 20, 15, 12 and 9.
			for (int i=m_listFrom.size()-1; i>=0; i--)
			{
				int nUserID = m_listFrom.get(i);
				String name = GetNickName(nUserID);
				if (name == null)
					continue;
				
				if (!from.isEmpty())
					from += ", ";
				from += name;
				++cn;
				if (cn > 3)
					break;
			}
			
			String strAppName = GetName();
			String tickerText = null;
			// Three ticker forms: no named senders, exactly one tracked sender, or several, with
			// counts of senders and messages.
			if (cn == 0)
			{
				if (m_cnNewNotice == 1)
					tickerText = String.format(context.getResources().getString(R.string.new_msg), strAppName);
				else
					tickerText = String.format(context.getResources().getString(R.string.new_msgs), m_cnNewNotice, strAppName);
			}
			else if (m_listFrom.size() == 1)
			{
				if (m_cnNewNotice == 1)
					tickerText = String.format(context.getResources().getString(R.string.new_msg_with_from), from, strAppName);
				else
					tickerText = String.format(context.getResources().getString(R.string.new_msgs_with_from), from, m_cnNewNotice, strAppName);
				
			}
			else
			{
				tickerText = String.format(context.getResources().getString(R.string.new_msgs_with_froms), from, m_listFrom.size(), m_cnNewNotice, strAppName);
			}
			
			// A ticker equal to the previous one gets a trailing '.', so consecutive identical
			// texts differ.
			if (strTickerTextOld != null && tickerText.equals(strTickerTextOld))
				tickerText += '.';
			strTickerTextOld = tickerText;
			
			builder.setTicker(tickerText);
			
			int defaults = 0;
			
			long timeNow = System.currentTimeMillis();
			boolean bImportNotice = IsImportNotice(m_nAppID, m_nSubID);
			// Important notices always sound and vibrate; others only when ringing is allowed and
			// more than 3 seconds have passed since the last one, and then only as voice and
			// vibration settings permit.
			if (bImportNotice || (bNoticeRing && timeNow-timeLastShowNotice > 3000))
			{
				if (bImportNotice || bNoticeVoice)
				{
					String strSoundFile = "file://" + strSharePath + "/newmsg.wav";
					Uri soundUri = Uri.parse(strSoundFile);
					builder.setSound(soundUri);
				}
			
				if (bImportNotice || bNoticeVibrator)
					defaults = Notification.DEFAULT_VIBRATE;
				
				timeLastShowNotice = timeNow;
				bNoticeRing = false;
			}
			
			updateNotification(defaults, nTotalNotice);
			// Sound is cleared so that later posts through the shared builder stay silent.
			builder.setSound(null);
			
			m_cnNewNotice = 0;
			m_listFrom.clear();
		}
	}
	
	/**
	 * Appends a push body to Notice.json in the user path; accumulate stores the first body as an
	 * object under "list" and turns it into an array on the second.
	 */
	private void UpdateNoticeFile(JSONObject jsonData)
	{
		String strNoticeFile = strUserPath + "/Notice.json";
		JSONObject jsonNotice = ReadJsonFile(strNoticeFile);
		if (jsonNotice == null)
			jsonNotice = new JSONObject();
		
		try
		{
			jsonNotice.accumulate("list", jsonData);
			SaveJsonFile(jsonNotice, strNoticeFile);
		}
		catch (JSONException e)
		{
		}
	}
	
	// Reads the "type" field of a push context, used to detect video calls
	private String getContextType(String context){
		// Returns "" when the text does not parse as an object or has no type.
		String str = "";
		try{
			JSONTokener jsonTokener = new JSONTokener(context);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			if(jsonObject.has("type")){
				str = jsonObject.getString("type");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 推送音视频通话消息
	 */
	private void broadcastVideophone(String context){
		// Sends the raw context with a fixed action, delivered only inside the app's own package.
		try{
			Intent intent = new Intent();
			intent.setAction("com.lj.ljshell.push.videophone");
			intent.putExtra("context", context);
			intent.setPackage("com.lj.ljshell");
			sendBroadcast(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Important notices are sub id 1 of apps 1005 or 1044; they always ring and arm repeat rings.
	 */
	private boolean IsImportNotice(int nAppID, int nSubID)
	{
		return nSubID == 1 && (nAppID == 1005 || nAppID == 1044);
	}
	
	/**
	 * Socket loop: per pass it handles flags, reloads the login when needed, connects and logs in,
	 * then reads and dispatches one frame or idles.
	 */
	public class LJShellServiceThread extends Thread
	{
		/**
		 * False until a User.LoginAckS with result 0 arrives on the current connection.
		 */
		private boolean bLogined;
		private OutputStream out = null;
		private InputStream in = null;
		private long timeLastSend = System.currentTimeMillis();
		/**
		 * Back-off delay for DynaSleep, reset to 1 second whenever bytes are read.
		 */
		private int cnSleepMSForConnect = 1*1000;
		
		/**
		 * Reads the "pushRegId" entry from the "ljShellNoticeSettings" store, or "" when it is
		 * absent.
		 */
		private String _getPushRegId()
		{
			SPUtils sPUtils = new SPUtils(context, "ljShellNoticeSettings");
			return sPUtils.contains("pushRegId") ? sPUtils.getString("pushRegId") : "";
		}

        /**
         * Connect timeout is nSocketTimeout seconds and reads time out after a fixed 30 seconds;
         * on failure the socket is closed and nulled so the next pass tries again.
         */
        private boolean _createSocket()
        {
        	try
        	{
				socket = new Socket();
				socket.connect(new InetSocketAddress(strNoticeServer, nNoticeServerPort), nSocketTimeout*1000);
				socket.setSoTimeout(30*1000); // 30 seconds
				out = socket.getOutputStream();
				in = socket.getInputStream();
				return true;
			}
        	catch (Exception e)
        	{
			}
			
        	_closeSocket();
			return false;
        }
        
        /**
         * A null socket is not abnormal, which sends the loop to the create path instead.
         */
        private boolean _isSocketAbnormal()
        {
        	if (socket == null)
        		return false;
        	
        	if (!socket.isConnected())
        		return true;
        	
        	if (socket.isClosed())
        		return true;
        	
        	return false;
        }
        
        private void _closeSocket()
        {
        	try
        	{
	        	if (socket != null)
	        	{
					socket.close();
					socket = null;
	        	}
        	}
        	catch (Exception e)
        	{
        	}
        }

        /**
         * Sends User.Login with token, device type, name, version and the push registration id
         * when present; a send failure closes the socket and backs off.
         */
        private boolean _sendLoginMsg()
        {
        	if (socket == null || !socket.isConnected() || socket.isClosed())
        		return false;

        	try
        	{
				String strRegId = _getPushRegId();

				JSONStringer jsonStringer = new JSONStringer();
				jsonStringer.object();
				jsonStringer.key("token");
				jsonStringer.value(strToken);
				jsonStringer.key("device_id");
				jsonStringer.value(nDeviceType);
				jsonStringer.key("device_name");
				jsonStringer.value(strDeviceName);
				jsonStringer.key("version");
				jsonStringer.value(nLJShellVersion);
				
				if (!strRegId.isEmpty())
				{
					jsonStringer.key("device_token");
					jsonStringer.value(strRegId);
				}
				jsonStringer.endObject();
				
				if (SendMsg("User.Login", jsonStringer.toString()))
					return true;
				
				DynaSleep();
			}
        	catch (JSONException e)
        	{
			}
        	
        	return false;
        }
        
        /**
         * Drops the connection and sleeps the current back-off, then doubles it up to 60 seconds,
         * e.g. 1, 2, 4, 8, 16, 32, 60, 60 seconds. An interrupt during the sleep is swallowed
         * here.
         */
        private void DynaSleep()
        {
	        try
	        {
	        	if (socket != null)
	        	{
	        		socket.close();
	        		socket = null;
	        		out = null;
	        		in = null;
	        	}
	        	
	        	sleep(cnSleepMSForConnect);
	    		cnSleepMSForConnect *= 2;
	    		if (cnSleepMSForConnect > 60*1000)
	    			cnSleepMSForConnect = 60*1000;
			}
	        catch (Exception e)
	        {
			}
        }
        
        /**
         * Frame layout: a 4-byte length from CommonFunc.intToBytes, the UTF-8 name, a zero byte,
         * then the optional UTF-8 content and a zero byte; the length excludes its own 4 bytes.
         */
        private boolean SendMsg(String msgName, String msgContent)
        {
            byte[] nameBytes, contentBytes = null;
            int nContentLen = -1;
            int len;
            int pos;
            
            try
            {
        		nameBytes = msgName.getBytes("UTF-8");
        		len = nameBytes.length + 1;
        		if (msgContent != null)
        		{
        			contentBytes = msgContent.getBytes("UTF-8");
        			nContentLen = contentBytes.length;
        		}
        		// With null content nContentLen is -1, so this adds 0: "Ping" alone gives len 5
        		// and a 9-byte buffer; "User.Login" with "{}" gives 11 + 2 + 1 = 14.
        		len += nContentLen + 1;
    	
        		byte[] buffer = new byte[len + 4];
        		
        		CommonFunc.intToBytes(len, buffer, 0);
        		pos = 4;
        		
        		System.arraycopy(nameBytes, 0, buffer, pos, nameBytes.length);
	    		pos += nameBytes.length;
	    		buffer[pos++] = 0;
	    		// For empty content the last byte is already zero from allocation, so the declared
	    		// length still covers it.
	    		if (nContentLen > 0)
	    		{
	    			System.arraycopy(contentBytes, 0, buffer, pos, nContentLen);
	    			pos += nContentLen;
	    			buffer[pos++] = 0;
	    		}
	    		
	    		out.write(buffer, 0, len + 4);

	    		timeLastSend = System.currentTimeMillis();
	    		return true;
            }
            catch (IOException e)
            {
			}
            return false;
        }
		
		/**
		 * Waits 3 seconds, resolves the share path, then loops until onDestroy clears the thread
		 * field. IOExceptions back off and continue; other exceptions reach the outer catch, which
		 * ends the thread.
		 */
		public void run()
		{
	        // Receive buffer of 128 KiB; nLen is the count of buffered bytes, and a frame longer
	        // than the buffer allows is rejected.
	        byte[] readBuf = new byte[128*1024];
	        int nLen = 0;
	        long timeNow;
	        int i, pos, len, totalLen, nCmdLen;
	        
	        int nLoginResult;
	        String strCmd;
	        String strJson;

	        Log.w("LJService", " thread starting ...");
	        super.run();
	        try
			{
				sleep(3 * 1000);
				
				GetSharePath();

				String oldRegId = _getPushRegId();

				while (thread == this)
				{
					String currRegId = _getPushRegId();
					// A changed push registration id forces one pass with the socket closed, so
					// the next login carries the new id.
					boolean bResetSocket = !oldRegId.equals(currRegId);
					if (bResetSocket){
						oldRegId = currRegId;
					}
					
					if (bKickout || bLogout || bCloseSocket || bResetSocket)
					{
						_closeSocket();
						// The clear runs once per kickout or logout, and is skipped when the
						// missing-login path below already set the flag for a new device.
						if ((bKickout || bLogout) && !bShowKickoutNotice)
						{
							ShowOnOffNotice();
							bShowKickoutNotice = true;
						}						
						sleep(100);
						continue;
					}
					
					bShowKickoutNotice = false;

					if(bWaitNextLogin)
					{  
						// Polls the files every 2 seconds; a changed lastlogintime means a new
						// login, and zeroing the user id makes the next pass reload it fully.
						if( ReadUserInfo() && ( nOldljshelllastLoginTime != nljshelllastLoginTime))
						{
							nOldljshelllastLoginTime = nljshelllastLoginTime;
							bWaitNextLogin = false;
							nUserID = 0;
							continue ;
						}
						else
						{
							sleep(2000);
							continue ;
						}
					}
					
					if (nUserID == 0)
					{
						// Without login data the loop marks itself kicked out and idles until a
						// Logined command clears the flags.
						if (!ReadUserInfo())
						{
							bKickout = true;
							if (bNewDevice)
								bShowKickoutNotice = true;
							continue ;
						}
						
						// A different user from the one saved at Logined drops the old socket; the
						// next pass connects with the user id now set.
						if (nUserID != nOldUserID)
						{
							_closeSocket();
							continue;
						}
					}
					
					try
					{
					if (!_isSocketAbnormal())
					{
						if (socket == null)
						{
							nLen = 0;
							// Login is only sent after a connect; the loop continues either way
							// and the next pass starts reading.
							if (_createSocket() && _sendLoginMsg())
								bLogined = false;
							continue ;
						}
						else
						{
							len = in.available();
							// Reads are capped to the free space in readBuf and use available(),
							// so a pass does not block waiting for data.
							if (len + nLen > readBuf.length)
								len = readBuf.length-nLen;
							
							if (len > 0)
							{
								nLen += in.read(readBuf, nLen, len);
								cnSleepMSForConnect = 1 * 1000;
							}
							
							// With fewer than 4 bytes there is no length yet: the loop may ping,
							// refreshes notices, then sleeps 100 ms in foreground or 3 s in
							// background.
							if (nLen < 4)
							{
								timeNow = System.currentTimeMillis();
								// A Ping is sent when nothing was sent for nSocketTimeout seconds;
								// a failed send backs off and reconnects.
								if (timeNow-timeLastSend > nSocketTimeout*1000 && !SendMsg("Ping", null))
								{
	    							DynaSleep();
	    							continue;
								}
								ShowAllNotice();
								if(bForeGround)
									sleep(100);
								else
									sleep(3000);

								continue ;
							}
							
							len = CommonFunc.bytesToInt(readBuf);
							// A declared length beyond the buffer can never complete, so the
							// connection is dropped.
							if (len > readBuf.length-4)
							{
								Log.w("LJService", "invalid msg" );
								DynaSleep();
								continue ; // data error
							}
							
							totalLen = len + 4;
							// A partial frame skips this block and the loop goes straight back to
							// read more bytes.
							if (nLen >= totalLen)
							{
								i = 4;
								pos = 0;
								// Scans the name up to its zero byte, then the body up to the next
								// zero, both bounded by the frame end.
								while (i < totalLen && readBuf[i] != 0)
								{
									++pos;
									++i;
								}
								++i;
								nCmdLen = pos;
								strCmd = new String(readBuf, 4, nCmdLen, "UTF-8");
	    	            		i = 4 + nCmdLen + 1;
	    	            		
	    	            		pos = 0;
	    	            		while (i < totalLen && readBuf[i] != 0)
	    	            		{
	    	            			++pos;
	    	            			++i;
	    	            		}
	    	            		
	    	            		if (pos > 0)
	    	            			strJson = new String(readBuf, 4+nCmdLen+1, pos, "UTF-8");
	    	            		else
	    	            			strJson = null;
	    	            		// Both terminators must be inside the frame: name 9 bytes and body
	    	            		// 2 bytes need len 9 + 2 + 2 = 13, i.e. a 17-byte frame.
	    	            		if (nCmdLen + pos + 2 != len)
	    	            		{
	    	            			DynaSleep();
	    	            			continue ;
	    	            		}
	    	            		// The consumed frame is removed by shifting any following bytes to
	    	            		// the buffer start.
	    	            		nLen -= totalLen;
	    	            		if (nLen > 0)
	    	            			System.arraycopy(readBuf, totalLen, readBuf, 0, nLen);
	    	            		JSONObject jsonBody = JsonFromString(strJson);
	    	            		if (jsonBody == null)
	    	        			{
	    	            			DynaSleep();
	    	            			continue ; // data error
									
	    	        			}
	    	            		
	    	            		// A server redirect is honored even before login: the new host and
	    	            		// port take effect on the reconnect after the back-off.
	    	            		if (strCmd.equals("Discovery.QueryServerAckS"))
	    	            		{
	    	            			strNoticeServer = jsonBody.getString("host");
	    	            			nNoticeServerPort = jsonBody.getInt("port");
	    	            			DynaSleep();
	    	            			continue ;
	    	            		}
	    	            		
	    	            		// Before login only User.LoginAckS is accepted; any other frame
	    	            		// drops the connection and backs off.
	    	            		if (!bLogined)
	    	            		{
	    							if (strCmd.equals("User.LoginAckS"))
	    		        			{
	    								try
	    								{
	    									nLoginResult = jsonBody.getInt("result");
	    									if (nLoginResult == 0)
	    										bLogined = true;
	    									else
	    	        							{
	    	        								// These result codes make the loop wait for a new
	    	        								// login in the files instead of retrying with the
	    	        								// old token; any nonzero result also backs off.
	    	        								if (nLoginResult == 10101 || nLoginResult == 10105 || nLoginResult == 10106 )
	    	        								{
	    	        									Log.w("LJService", "*********** onAnotherDeviceLogined");
	    	        									bWaitNextLogin = true;
	    	        									nOldljshelllastLoginTime = nljshelllastLoginTime;
	    	        									_closeSocket();
	    	        								}
	    	        							
	    	        								DynaSleep();
	    	        							}
	    								}
	    		        				catch (JSONException e)
	    		        				{
	    		        					DynaSleep();
	    		        				}
	    		        			}
	    	            			else
	        	            		{
	        	            			DynaSleep();
	        	            		}
	    	    					
	    	    					continue ;
	    	            		}
	    	            		if (strCmd.equals("Push.Notification"))
	    	            		{
	    							int nAppID = jsonBody.optInt("app_id");
	    							if (nAppID != 0)
	    							{
	    								int nSubID = jsonBody.optInt("sub_id");
	    								// The timestamp is read as an int and widened to long.
	    								long timePush = jsonBody.optInt("ts");
	    								int	nFromID = jsonBody.optInt("from");
	    								int	nGroupID = jsonBody.optInt("zone_id");
	    								int	nBadge = jsonBody.optInt("badge");
	    								String strContent = jsonBody.optString("msg");
	    								String strContext = jsonBody.optString("context");
	    								Log.i("LJShellService", "message:" + strContent);
	    								Log.i("context", "context:" + strContext);
	    								boolean boolChat = true;
	    								// Pushes with app 11 and sub 100 are neither shown nor
	    								// broadcast, but still acknowledged below.
	    								if (!(nAppID == 11 && nSubID == 100)) {
	    									// video call pushes are broadcast separately instead of being shown as notices
	    									if (!strContext.isEmpty() && getContextType(strContext).equals("videoChat")) {
												broadcastVideophone(strContext);
	    										boolChat = false;
	    									}
	    									if (boolChat) {
	    										bNoticeSent = false;
	    										if (!OnNotification(nAppID, nSubID,
	    												timePush, nFromID, nGroupID, nBadge, strContent)) {
	    											DynaSleep();
	    											continue;
	    										}
	    										// Bodies are stored in Notice.json only while no
	    										// lobby intent is registered.
	    										if (intentLobby == null)
	    											UpdateNoticeFile(jsonBody);
	    									}
	    								}
	    								
	    								// A cb_id is echoed back in Push.NotificationAckC; a
	    								// failed ack drops the connection. Frames with app id 0
	    								// get no ack.
	    								String strCallbackID = jsonBody.optString("cb_id");
	    								if (!strCallbackID.isEmpty())
	    								{
	    	        						JSONStringer jsonStringer = new JSONStringer();
	    	        						jsonStringer.object();
	    	        						jsonStringer.key("cb_id");
	    	        						jsonStringer.value(strCallbackID);
	    	        						jsonStringer.endObject();
	    									if (!SendMsg("Push.NotificationAckC", jsonStringer.toString()))
	    									{
	    										DynaSleep();
	    										continue ;
	    									}
	    								}
	    							}
	    							continue ;
	    	            		}
	    	            		// Net.Close puts the loop into waiting for the next login before
	    	            		// reconnecting.
	    	            		if (strCmd.equals("Net.Close"))
	    						{
	    							Log.w("LJService", "onNetClose");
	    	            			bWaitNextLogin = true;
	    							nOldljshelllastLoginTime = nljshelllastLoginTime;
	    							_closeSocket();
	    							DynaSleep();
	    	            			continue ;
	    						}
	    						// Other frames after login are consumed and ignored.
	    						continue ;
							}
						}
					}
					else
					{
						// A socket that is not connected or already closed is dropped here, and
						// the next pass creates a new one.
						_closeSocket();
					}
					}
					catch (IOException e)
					{
						Log.w("LJService e1", e.toString());
						DynaSleep();
					}
				}
			}
			catch (Exception e)
			{
				Log.w("LJService" + " e2", "exception, service thread terminated");
			}
			// The socket is closed on every exit from the loop, whether it stopped normally or
			// through an exception.
			_closeSocket();
		}
	}
}
