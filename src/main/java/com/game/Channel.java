/*
 * Connects the game's activity to the WySDK channel SDK. Activity lifecycle events are passed on
 * to WySDK. Game requests such as login, pay, event sync, logout, share, links, exit and phone
 * binding arrive as strings, mostly JSON, and are run on the UI thread as WySDK calls. Results go
 * back to the game only through SDKListener, as string key/value pairs such as LoginResponse,
 * Logout, LoginExtData and HasBindAccount. The constructor registers a broadcast receiver that
 * onDestroy unregisters. Login stores the bind flag and action that bindAccount later reads, and
 * openShare keeps its data so the permission callback can resume the share.
 */
package com.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.core.Platform;
import com.core.ResourceUtils;
import com.core.WebViewActivity;
import com.nslm.th.game.R;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyRoleInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.api.listener.OnExitListener;
import com.lorlenix.sdk.api.listener.SwitchAccountListener;

import java.util.UUID;

import org.json.JSONObject;

public class Channel{

	private static final String TAG = "GamePlatform";
	/** 权限请求Request Code - 读写外存 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 469;

	/**
	 * Preferences file where getDeviceID caches the device UUID; it is separate from prefs.xml,
	 * which holds the language.
	 */
	private static final String PREFS_FILE = "device_id.xml";
	
	private static final String PREFS_DEVICE_ID = "device_id";
	
	/**
	 * JSON keys under which openLogin puts the uid and token in the LoginExtData payload.
	 */
	private static final String KEY_USER_ID = "userId";
	
	private static final String KEY_TOKEN = "token";
	
	// 平台接口
	private Platform mPlatform = null;
		
	/**
	 * Used as the context for every SDK call and as the runner that moves requests onto the UI
	 * thread.
	 */
	private MainActivity mainActivity = null;
	
	/**
	 * The prefs.xml store; changeLanguage writes the Language value here and the init success
	 * callback reads it.
	 */
	private SharedPreferences sharedPreferences = null;
		
	private GameSuccessReceiver gameSuccessReceiver = null;
	
	/**
	 * Process-wide cache of the device id, shared by all Channel instances; getDeviceID checks it
	 * both outside and inside its lock.
	 */
	private static UUID uuid;
	
    /**
     * Passed to WySDK.init in onCreate; being public, they can be set on the instance before
     * onCreate runs.
     */
    public String appId = "YOUR_APP_ID";
    public String appSecret = "YOUR_APP_SECRET";
	
	private SDKListener sdkListener;
	/** 是否完成登出操作 */
	private boolean hasLogout = false;
	/** 是否完成支付操作 */
	private boolean paStatus = false;
	/** 是否有论坛 */
	private boolean hasForum = false;
	/** 是否有用户中心 */
	private boolean hasUserCenter = false;
	/** 是否有在线客服 */
	private boolean hasCustomServer = false;
	
	/**
	 * Action string from the last successful login, which bindAccount passes to WySDK.mobileBind;
	 * it stays "mobile" until a login overwrites it.
	 */
	private String action = "mobile";
	/**
	 * Phone-bind flag from the last login; while it equals "1", bindAccount returns without
	 * calling the SDK, so binding is also skipped before any login.
	 */
	private String bind = "1";
	public Channel(MainActivity mainActivity, SDKListener listener) {
		this.mainActivity = mainActivity;
		sharedPreferences = mainActivity.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		sdkListener = listener;
		gameSuccessReceiver = new GameSuccessReceiver();
		// The receiver is registered at construction, so the render-view init broadcast is caught
		// from then on; onDestroy unregisters it.
		mainActivity.registerReceiver(gameSuccessReceiver, new IntentFilter("com.game.jule.RenderView.init.success"));
	}
	
	public void attachBaseContext(Context base) {
		
	}
		
	public void onCreate(Bundle savedInstanceState) {

		WySDK.onCreate(mainActivity);
		
		// A logout from the SDK's own account switch runs the same steps as the game's logout: end
		// the SDK session, then send LoginResponse false followed by Logout true.
		WySDK.setSwitchAccountListener(new SwitchAccountListener() {
			
			@Override
			public void onLogout() {
				Log.d(TAG, "WySDK SwitchAccountListener.onLogout()");
				WySDK.logout(mainActivity);
				sdkListener.callback("LoginResponse", "false");
				sdkListener.callback("Logout", "true");
			}
		});
		
		WySDK.isShowSdkLoading(true);//显示sdkLoading
		
		WySDK.setAdjustLog(true);
		
		// Init reports its outcome asynchronously; the game hears nothing from this method until
		// SDK_INIT_SUCCESS arrives, and a failure never reaches sdkListener.
		WySDK.init(appId, appSecret, mainActivity, new CallBackListener<String>() {

			@Override
			public void onSuccess(String result) {
				Log.d(TAG, "UJoySDK onInitSuccess()");
				String Language = "";
				// Reads the language saved by changeLanguage, with an empty string as the default,
				// so SDK_INIT_SUCCESS carries "" when no language was chosen.
				Language = sharedPreferences.getString("Language", Language);
				if("".equals(Language) && (Language == null || Language.length() == 0)) {//什么都没有
					Language = "";
				}
				sdkListener.callback("SDK_INIT_SUCCESS", Language);
			}

			@Override
			public void onFail(String message) {
				// On init failure the launcher layout is shown under a dialog; confirming finishes
				// the activity and kills the process, while the negative button only dismisses it.
				mainActivity.setContentView(R.layout.launcher);
				Log.d(TAG, "WySDK onInitFail() = " + message);
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle(ResourceUtils.getStringId(mainActivity,"app_name"));
				builder.setMessage(ResourceUtils.getStringId(mainActivity,"sdk_init_fail"));
				builder.setNegativeButton(ResourceUtils.getStringId(mainActivity,"exit_return"), null);
				builder.setPositiveButton(ResourceUtils.getStringId(mainActivity,"exit_confirm"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainActivity.finish();
						Process.killProcess(Process.myPid());
					}
				});
				builder.show();
			}
		});

	}
	
	public void onBackPressed() {

	}
	
	public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
		// Every result goes to WySDK first so the SDK's own requests complete; only this class's
		// storage request code on API 23+ is handled further.
		WySDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 只识别本类提交的请求
		if(requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= 23){
			try {
				// An empty grantResults array throws here; the catch below only logs it.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){

					// Resumes the share with the JSON that openShare stored before asking for the
					// permission.
					shareScreen(tempDataForShareScreen);

				}
				else {
					//用户拒绝后 shouldShowRequestPermissionRationale 会返回true
					if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						// 权限被用户再次拒绝
						Toast.makeText(mainActivity, R.string.write_external_storage_permission_denied, Toast.LENGTH_SHORT).show();
					}
					else {
						// 权限被用户拒绝且不再询问，引导用户前往设置
						new AlertDialog.Builder(mainActivity).setIcon(R.mipmap.ic_launcher).setTitle(R.string.permissions_notice)
								.setMessage(R.string.write_external_storage_permission_setting)
								.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Opens this app's details page in system settings so the
										// user can grant the permission there; the return lands in
										// onActivityResult, which only forwards it to WySDK.
										Intent intent = new Intent();
										intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
										intent.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
										mainActivity.startActivityForResult(intent,PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
									}
								}).create().show();

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	// 登录
	public synchronized void openLogin() {
		Log.e(TAG,"public synchronized void openLogin ");
		// Login runs on the UI thread; synchronized only orders the posting of the task, not the
		// login itself.
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				WySDK.login(mainActivity, new CallBackListener<WyUserInfo>() {
					
					@Override
					public void onSuccess(WyUserInfo userInfo) {
						String uid = userInfo.getUid();
						String token = userInfo.getToken();
						
						// bind and action are kept for bindAccount, which skips the SDK while bind
						// is "1".
						bind = userInfo.getMobile_bind();
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("game", "sgdts");
							jsonObject.put("platform", "Android");
							action = userInfo.getAction();
							jsonObject.put(KEY_USER_ID, uid);
							jsonObject.put(KEY_TOKEN, token);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// LoginExtData is sent before LoginResponse true, so the uid/token JSON
						// has arrived by the time the game handles the login result; if a put
						// throws, the fields added so far are still sent.
						sdkListener.callback("LoginExtData", jsonObject.toString());
						sdkListener.callback("LoginResponse", "true");
					}
					
					@Override
					public void onFail(String message) {
						// A failed login sends nothing through sdkListener, so the game receives
						// no LoginResponse.
						Log.d(TAG, "UJoySDK onLoginFail()" + message);
					}
				});
			}
		});
	}
	
	// 支付
	public void openPay(final String s) {
		
		mainActivity.runOnUiThread(new Runnable() {
			
			public void run() {

				Log.d(TAG,s);

				try {
					// Every key read below is required: getString throws on a missing one, and the
					// catch then logs the error and WySDK.pay is never called.
					JSONObject jsonObject = new JSONObject(s);
					String userID = jsonObject.getString("userID");
					String serverID = jsonObject.getString("serverID");
					String serverName = jsonObject.getString("serverName");
					String roleId = jsonObject.getString("roleId");
					String roleName = jsonObject.getString("roleName");
					String roleVipLevel = jsonObject.getString("level");
					String level = jsonObject.getString("vipLevel");
					String orderID = jsonObject.getString("orderID");
					String productID = jsonObject.getString("productId");
					String productId = jsonObject.getString("channelId");
					String productName = jsonObject.getString("productName");
					String productPrice = jsonObject.getString("money");
					String productDesc = jsonObject.getString("productDesc");
					String pointRate = jsonObject.getString("pointRate");
					String pointName = jsonObject.getString("pointName");
					String gameData = jsonObject.getString("gameData");

					// Extra info for the SDK, built as JSON with the platform, the game, the order
					// and product ids and the game's own gameData string.
					JSONObject gameDataObject = new JSONObject();
					gameDataObject.put("platform", "Android");
					gameDataObject.put("game", "sgdts");
					gameDataObject.put("orderID",orderID);
					gameDataObject.put("cId",productId);
					gameDataObject.put("pId",productID);
					gameDataObject.put("gameData",gameData);

					WyPayInfo wyPayInfo = new WyPayInfo();
					wyPayInfo.setServerId(serverID);
					wyPayInfo.setServerName(serverName);
					wyPayInfo.setItem(productName);
					wyPayInfo.setItemId(productId);
					wyPayInfo.setRoleId(roleId);
					wyPayInfo.setRoleLevel(roleVipLevel);
					wyPayInfo.setRoleName(roleName);
					wyPayInfo.setCpBillNo(orderID);
					wyPayInfo.setOrderAmount(productPrice);
					wyPayInfo.setUid(userID);
					wyPayInfo.setExtraInfo(gameDataObject.toString());
					// Pay results are not reported back to the game through sdkListener.
					WySDK.pay(mainActivity, wyPayInfo, new CallBackListener<String>() {
						@Override
						public void onSuccess(String result) {}
						@Override
						public void onFail(String message) {}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			
		});
	}
	
	// 同步信息
	public void syncChannelInfo(final String s) {
		
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Log.d("syncChannelInfo",s);
				
				try {
					// Only eventType and eventName are required; every other field is read with
					// optString, so a missing one becomes an empty string.
					JSONObject jsonObject = new JSONObject(s);
					String eventType = jsonObject.getString("eventType");//事件类型
					String eventName = jsonObject.getString("eventName");//事件名字
					// SDKLoginSuccess and UpdaterEvent events return here without any SDK call.
					if("SDKLoginSuccess".equals(eventName)){//SDK登录成功
						return;
					}else if("UpdaterEvent".equals(eventName)){//更新事件
						String nEventID = jsonObject.optString("nEventID");//事件id
						String bKeyStep = jsonObject.optString("bKeyStep");//是否是关键步骤
						return;
					}
					String userId = jsonObject.optString("userId");//用户id
					String roleId = jsonObject.optString("roleId");//角色id
					String roleName = jsonObject.optString("roleName");//角色名字
					String roleLevel = jsonObject.optString("roleLevel");//角色等级
					String roleVipLevel = jsonObject.optString("roleVipLevel");//角色VIP等级
					String serverId = jsonObject.optString("serverId");
					String serverName = jsonObject.optString("serverName");
					String tongName = jsonObject.optString("tongName");
					String roleUnionId = jsonObject.optString("roleUnionId");
					String createTime = jsonObject.optString("createTime");
					String currentTime = jsonObject.optString("currentTime");
					String roleType = jsonObject.optString("roleType");
					String gender = jsonObject.optString("gender");
					String roleTypeName = jsonObject.optString("roleTypeName");
					String battlePower = jsonObject.optString("battlePower");
					String friendsInfo = jsonObject.optString("friendsInfo");
					String openServerTime = jsonObject.optString("openServerTime");
					String balance = jsonObject.optString("balance");
					String isNewPlayer = jsonObject.optString("isNewPlayer");

					// One role record is filled for every event type, though only the EnterGame,
					// CreateRole and LevelUp branches send it.
					WyRoleInfo roleInfo = new WyRoleInfo();
					roleInfo.setUid(userId);
					roleInfo.setGameServerId(serverId);
					roleInfo.setGameServerName(serverName);
					roleInfo.setRoleLev(roleLevel);
					roleInfo.setRoleName(roleName);
					roleInfo.setRoleId(roleId);
					// Platform10 maps known event names to dedicated WySDK calls and logs any
					// other name as logEvent's fourth argument; Platform11 passes the name as the
					// third argument; any other event type makes no SDK call.
					if("Platform10".equals(eventType)) {
						if ("SelectServer".equals(eventName)) {
							WySDK.selectServer(serverId, serverName, userId);
						} else if ("EnterGame".equals(eventName)) {
							WySDK.enterGame(roleInfo);
						} else if ("CreateRole".equals(eventName)) {
							WySDK.createRoleInfo(roleInfo);
						} else if ("LevelUp".equals(eventName)) {
							WySDK.commitRoleInfo(roleInfo);
						} else {
							WySDK.logEvent(null, null, null, eventName,null);
						}
					}else if("Platform11".equals(eventType)){
						WySDK.logEvent(null, null, eventName,null,null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	// 注销
	protected void logout() {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The SDK session ends before the game is told, and LoginResponse false always
				// comes before Logout true.
				WySDK.logout(mainActivity);
				sdkListener.callback("LoginResponse", "false");
				sdkListener.callback("Logout", "true");
			}
		});
	}

	protected void exit() {
		// Only notifies the game with Back true; unlike exitGame, it does not call WySDK.exit.
		sdkListener.callback("Back", "true");
	}

	protected void switchAccount() {
		// Runs the same steps as logout; the SDK is not asked for a separate account switch.
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				WySDK.logout(mainActivity);
				sdkListener.callback("LoginResponse", "false");
				sdkListener.callback("Logout", "true");
			}
		});
	}

	// 切换语系
	public void changeLanguage(String language){
		try {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("Language", language);
			// commit writes synchronously, so the value is stored before the method returns and is
			// reported by the next init success callback.
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 打开客服
	public void openCustomerSystem(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	// 打开用户中心
	public void openUserSystem(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	// 打开论坛
	public void openCommunitySystem(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	// 打开问题反馈
	public void openQuestionWeb(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	/**
	 * Share request held across the permission prompt so onRequestPermissionsResult can resume it;
	 * each openShare call overwrites it.
	 */
	private String tempDataForShareScreen;
	public void openShare(String s){
		final String fs = s;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				tempDataForShareScreen = fs;
				// Runtime permission checks exist only from API 23, so older versions share
				// directly.
				if(Build.VERSION.SDK_INT >= 23){
					if(ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
						shareScreen(fs);
					}
					else {
						requestWriteExternalStoragePermission();
					}
				}else {
					shareScreen(fs);
				}
			}
		});
	}

	/**
	 * 请求读写外存权限
	 * <p>需要时先向用户说明原因，再申请权限</p>
	 */
	private void requestWriteExternalStoragePermission(){
		// 是否应该显示权限请求
		boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The explanatory dialog appears when the system asks for a rationale after an earlier
		// denial; the button labelled No only shows a toast, and the one labelled ok makes the
		// system request.
		if (shouldShowRequestPermissionRationale) {//询问用户提示授权对话框
			new AlertDialog.Builder(mainActivity).setIcon(R.mipmap.ic_launcher).setTitle(R.string.permissions_notice)
					.setMessage(R.string.write_external_storage_access_required)
					.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(mainActivity, R.string.write_external_storage_permission_denied, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 询问用户
							ActivityCompat.requestPermissions(mainActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
									, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
						}
					}).create().show();

		}else {//请求系统进行权限申请
			ActivityCompat.requestPermissions(mainActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	private void shareScreen(String fs){
		try {
			// shareText must be present, or the catch logs the error and no screenshot is taken.
			String shareText = new JSONObject(fs).getString("shareText");
			// Calls ScreenShotUtils.shotScreen with "gameImage" and the current time in
			// milliseconds as a string, then turns the returned file into a file URI for the log.
			String path = Uri.fromFile(com.core.ScreenShotUtils.shotScreen(mainActivity,"gameImage",Long.toString(System.currentTimeMillis()))).toString();
			Log.d(TAG,path);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void openAppReview(final String s){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
	}
	
	public void syncSDKExtData(final String s){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	// 用外部浏览器打开链接
	public void openURL(final String s){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A null string is ignored; whitespace is trimmed before parsing, and a
					// failure such as ActivityNotFoundException is caught and logged.
					if (s != null) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri uri = Uri.parse(s.trim());
						intent.setData(uri);
						mainActivity.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 在内置网页打开
	public void openWebView(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent();
					intent.setClass(mainActivity,WebViewActivity.class);
					// The raw string is passed unparsed under the extra key "data".
					intent.putExtra("data", s);
					mainActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void exitGame(String data){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The activity finishes and the process is killed only when the SDK calls onExit.
				WySDK.exit(mainActivity, new OnExitListener() {
					@Override
					public void onExit() {
						mainActivity.finish();
						Process.killProcess(Process.myPid());
					}
				});
			}
		});
	}
	
	//同步Google支付信息
	public void getGooglePayInfo(String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	// 绑定手机
	public void bindAccount(final String s) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// An account with bind "1" (also the value before any login) returns without
				// calling the SDK or notifying the game.
				if("1".equals(bind)){
					return;
				}

				// Either outcome is reported to the game as HasBindAccount true or false.
				WySDK.mobileBind(mainActivity, action, new CallBackListener<String>() {
					@Override
					public void onSuccess(String s) {
						sdkListener.callback("HasBindAccount", "true");
					}

					@Override
					public void onFail(String s) {
						sdkListener.callback("HasBindAccount", "false");
					}
				});
			}
		});
	}
	
	/**
	 * The only way back to the game: what names the event and data carries its string payload,
	 * such as "true", "false", a language or JSON.
	 */
	public interface SDKListener {
		public void callback(String what, String data);
	}
	
	/**
	 * Answers the render view's init broadcast by sending the channel's fixed settings to the
	 * game; SubChannel and ChannelID both carry the WySDK package id.
	 */
	private class GameSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			sdkListener.callback("LoginVerify", "true");
			sdkListener.callback("ChannelName", "XXGame");
			sdkListener.callback("GMMode", "false");
			sdkListener.callback("HasSDKExit", "false");

			sdkListener.callback("EnterSvrLimit", "true");
			
			sdkListener.callback("SubChannel", WySDK.getWyPackageId());
			sdkListener.callback("ChannelID", WySDK.getWyPackageId());
			
		}

	}
	
	/**
	 * Returns an id that stays the same across calls: from the static cache, then from
	 * device_id.xml, or else derived from ANDROID_ID and saved.
	 */
	public String getDeviceID(Activity activity)
	{
		// 已计算过的，从缓存中返回
		if(uuid != null){
			return uuid.toString();
		}
		// 执行任务中，需要同步
		synchronized(Platform.class)
		{
			
			//没来得及执行时，重新读取缓存
			if(uuid != null){
				// Checked again inside the lock because another thread may have set uuid while
				// this one waited; the lock is Platform.class, so any other code locking that
				// class also waits here.
				return uuid.toString();
			}
				
			// 从本地缓存读取的值
			SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
	
			if (id != null) {
				// A stored string that is not a valid UUID makes fromString throw
				// IllegalArgumentException, which is not caught here.
				uuid = UUID.fromString(id);
			}
			else {
				String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				try {				
					// When ANDROID_ID differs from this fixed value, a name-based UUID from its
					// UTF-8 bytes gives the same id for the same ANDROID_ID; otherwise a random
					// UUID is used, and only the saved preference keeps it stable.
					if (!"9774d56d682e549c".equals(androidId))
					{
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					}else{
						uuid = UUID.randomUUID();
					}
				} catch (Exception e) {
					// A null ANDROID_ID makes getBytes fail, and the error is rethrown here
					// unchecked.
					throw new RuntimeException(e);					
				}				
				// commit saves the id synchronously, so later calls and later processes read the
				// same value from the file.
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				
			}
		}
		return uuid.toString();
	}

	/**
	 * Passes the activity's onStart to WySDK; the hooks below do the same for their own events.
	 */
	public void onStart() {
		WySDK.onStart(mainActivity);
	}
	
	public void onRestart() {
		WySDK.onRestart(mainActivity);
	}
			
	public void onResume() {
		WySDK.onResume(mainActivity);
	}

	public void onPause() {
		WySDK.onPause(mainActivity);
	}
	
	public void onStop() {
		WySDK.onStop(mainActivity);
	}
			
	public void onNewIntent(Intent intent) {
		WySDK.onNewIntent(mainActivity, intent);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		WySDK.onWindowFocusChanged(mainActivity, hasFocus);
	}
	
	public void onSaveInstanceState(Bundle paramBundle) {

	}
	
	/**
	 * Also receives the return from the settings page opened by the permission flow, which goes to
	 * WySDK unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		WySDK.onActivityResult(mainActivity, requestCode, resultCode, data);
	}
	
	public void onConfigurationChanged(Configuration paramConfiguration) {
		WySDK.onConfigurationChanged(mainActivity, paramConfiguration);
	}
	
	public void onDestroy() {
		// The receiver is released before SDK teardown; a second onDestroy call would make
		// unregisterReceiver throw IllegalArgumentException.
		mainActivity.unregisterReceiver(gameSuccessReceiver);
		WySDK.onDestroy(mainActivity);
	}

}
