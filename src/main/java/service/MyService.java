/*
 * Polls a push server over HTTP on a timer and turns each returned message into a status-bar
 * notification that opens the game activity. onCreate fills the static request fields from
 * telephony, Wi-Fi and the "serviceRecord" preferences. It then schedules a PushTimerTask that
 * calls fetchPushMessages. Each fetch builds a GET query from those static fields and reads a
 * status byte, then two UTF strings when a message is present. onDestroy cancels the shared timer
 * so that a later onCreate starts polling again.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import javax.microedition.io.Connector;

public class MyService extends Service {
	
	
	static String serverUrl = "http://push-server.example:8080/passport/pushMsg";
	
	/**
	 *平台信息 
	 */
	public static String channelId = "";
	/**
	 * 游戏ID
	 */
	public static String gameId = "";
	/**
	 * 版本
	 */
	public static String version = "";
	/**
	 * 手机识别码
	 */
	public static String deviceId = "";
	/**
	 * 提示方式
	 */
	public static String pushType = "gf";
	/**
	 * MAC地址
	 */
	public static String macAddress = "";
	/**
	 * 手机号码
	 */
	public static String phoneNumber = "";
	
	/**
	 * Serves as both notification id and PendingIntent request code, and rises after each shown
	 * message, so every push gets its own notification rather than replacing the last.
	 */
	private int notificationId;
	
	public static MyService instance;
	
	SharedPreferences prefs;

	/**
	 * 1000 ms × 60 × 60 × 3 = 10,800,000 ms, three hours between polls.
	 */
	private final int pollInterval = (1000 * 60 * 60 )* 3;// 3小时轮询一次 1000*60*60*3 
	
	/**
	 * Static so one timer serves every instance; onCreate creates it only while null.
	 */
	static Timer timer;
	
	static HttpURLConnection connection;
	
	TelephonyManager telephonyManager = null;
	WifiManager wifiManager = null;
	WifiInfo wifiInfo = null;
	
	@Override
	public void onCreate() {
		instance = this;
		prefs = this.getSharedPreferences("serviceRecord", 0);
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		phoneNumber = telephonyManager.getLine1Number();
		
		// Looked up only while still empty, so a value found once is kept for later creations.
		if (macAddress.equals("")) {
			wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null){
				macAddress = wifiInfo.getMacAddress();
			}
		}
		
		// Keys never stored yield empty strings, which are then sent as empty query values.
		channelId = prefs.getString("chanid", "");
		gameId = prefs.getString("game", "");
		version = prefs.getString("version", "");
		
		if(timer == null){
			timer = new Timer(); // 每隔一段时间拉取后台push
			// First poll runs 30,000 ms after creation, then at a fixed rate on the timer's own
			// thread, keeping network I/O off the main thread.
			timer.scheduleAtFixedRate(new PushTimerTask(this), 1000 * 30, pollInterval);
		}
		
		super.onCreate();
	}

	public final void fetchPushMessages() {

		// 检查网络是否可用
		boolean networkAvailable = false;

		ConnectivityManager cm = (ConnectivityManager) MyService.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Without an active, available network the poll is skipped until the next tick.
			if (ni == null || !ni.isAvailable()) {
				networkAvailable = false;
			} else {
				networkAvailable = true;
			}
		}

		if (networkAvailable) {
			try {
				// Example: serverUrl?game=G&id=D&chanId=C&version=V&type=gf, with each value
				// appended as it stands.
				StringBuffer postData = new StringBuffer(serverUrl);
				postData.append("?game=").append(gameId);
				postData.append("&id=").append(deviceId);
				postData.append("&chanId=").append(channelId);
				postData.append("&version=").append(version);
				postData.append("&type=").append(pushType);
				
				URL url = new URL(Connector.resolve(postData.toString()));
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				connection.connect();
				if(200 == connection.getResponseCode()){

					InputStream inputStream = connection.getInputStream();
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					// Only status 0 carries a message; any other value ends the read with nothing
					// shown.
					byte statusCode = dataInputStream.readByte(); // 状态码
					if(statusCode == 0){ // push
						// Each readUTF expects a two-byte length prefix, message first, then
						// title.
						String msg = dataInputStream.readUTF(); // 公告信息
						String title = dataInputStream.readUTF();
						
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						//提示状态标签
						Notification notif = new Notification(2130837504,"通知提示", System.currentTimeMillis()); 

						notif.flags = Notification.FLAG_AUTO_CANCEL;
						notif.defaults = Notification.DEFAULT_ALL;
						Intent notificationIntent = new Intent(this, main.GameMidlet.class); 
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_UPDATE_CURRENT with a distinct request code keeps each
						// notification's tap intent separate.
						PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						//为每条信息的提醒创建一个自己的打开图标
						notif.setLatestEventInfo(this, title, msg, pendingIntent);
						nm.notify(notificationId, notif); // 触发一个新的通知信息
						
						notificationId++;
					}

					dataInputStream.close();
					inputStream.close();
				}
				connection.disconnect();
				connection = null;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// The poll ends with the service; onCreate schedules it again when the service is created anew.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

}
