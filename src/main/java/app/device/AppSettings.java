/*
 * Keeps the app's login, alarm, map and selected-device values in one private SharedPreferences
 * file named config, with one key per getter and setter pair. getInstance creates a shared object
 * on first use under a static lock, but the public constructor can also build separate objects,
 * and all of them read and write the same file. Each setter commits at once, so a value written
 * through one object is seen by later reads through any other. For a key that was never written,
 * each key-backed getter returns its own fixed default.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.fw.gps.util.Application;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppSettings {

	/**
	 * The config preference file, fetched once in the constructor; every getter and setter goes
	 * through it.
	 */
	private SharedPreferences prefs;
	public boolean enabled;

	public static String cachedValue;

	/**
	 * Static so that the check-and-create in getInstance is serialized across all callers, giving
	 * one shared instance even when first calls race.
	 */
	private static Lock lock = new ReentrantLock();
	private static AppSettings instance;
	/**
	 * The context matters only on the first call, which builds the object; later calls return that
	 * object and ignore the argument, so passing a different context changes nothing.
	 */
	public static AppSettings getInstance(final Context context) {
		lock.lock();
		if (instance == null) {
			instance = new AppSettings(context);
		}
		lock.unlock();
		return instance;
	}

	public AppSettings(Context context) {
		// Fall back to the application context when none is given
		if (context == null && Application.getInstance().getContext() != null) {
			context = Application.getInstance().getContext();
		}
		// MODE_PRIVATE keeps the file readable only by this app; because the name is fixed, every
		// instance shares the same stored values.
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public boolean getAlarmAlert() {
		return prefs.getBoolean("AlarmAlert", false);
	}

	public boolean getAutoLogin() {
		return prefs.getBoolean("AutoLogin", false);
	}

	public int getLoginType() {
		// Returns 1, not 0, when no login type has been stored.
		return prefs.getInt("loginType", 1);
	}

	public int getChangePasswordType() {
		return prefs.getInt("ChangePasswordType", 1);
	}

	public void setChangePasswordType(int type) {
		// commit() writes synchronously on the calling thread rather than in the background; every
		// setter here follows the same pattern.
		prefs.edit().putInt("ChangePasswordType", type).commit();
	}

	public void setLoginType(int type) {
		prefs.edit().putInt("loginType", type).commit();
	}

	public boolean getLoginRemember() {
		return prefs.getBoolean("loginRemember", false);
	}

	public void setLoginRemember(boolean remember) {
		prefs.edit().putBoolean("loginRemember", remember).commit();
	}

	public void setAutoLogin(boolean autoLogin) {
		prefs.edit().putBoolean("AutoLogin", autoLogin).commit();
	}

	public int getConstantOne()
	{
		return 1;
	}


	public String getKey2018()
	{
		return prefs.getString("key2018", "");
	}

	public void setKey2018(String key2018)
	{
		prefs.edit().putString("key2018", key2018).commit();
	}


	public String getLoginTime()
	{
		// Falls back to a fixed default string when no login time has been stored; the sim time
		// getter below uses the same default.
		return prefs.getString("logintime", "2000-1-1");
	}

	public void setLoginTime(String logintime)
	{
		prefs.edit().putString("logintime", logintime).commit();
	}

	public String getSimTime()
	{
		return prefs.getString("simtime", "2000-1-1");
	}

	public void setSimTime(String simtime)
	{
		prefs.edit().putString("simtime", simtime).commit();
	}

	public int getIsLine()
	{
		// Kept as an int rather than a boolean, with 0 when never stored.
		return prefs.getInt("isLINE", 0);
	}

	public void setIsLine(int isLine)
	{
		prefs.edit().putInt("isLINE", isLine).commit();
	}

	public int getVoiceShowDevice()
	{
		return prefs.getInt("VoiceShowDevice", 0);
	}

	public void setVoiceShowDevice(int show)
	{
		prefs.edit().putInt("VoiceShowDevice", show).commit();
	}

	public boolean getHasNotice()
	{
		return prefs.getBoolean("hasnotice", false);
	}

	public void setHasNotice(boolean bhasnotice)
	{
		prefs.edit().putBoolean("hasnotice", bhasnotice).commit();
	}

	public String getAlarmSet() {
		// Defaults to the four-character string 0000 when no alarm setting has been saved.
		return prefs.getString("alarmset", "0000");
	}
	/**
	 * 获取用户ID
	 */
	public int getUserId() {
		// 0 when no user id has been stored.
		return prefs.getInt("userId", 0);
	}

	public String getInstructionsUrl() {
		return prefs.getString("InstructionsUrl", "");
    }

	public void setAlarmAlert(boolean alarmAlert) {
		prefs.edit().putBoolean("AlarmAlert", alarmAlert).commit();
	}

	public void setAlarmSet(String alarmSet) {
		prefs.edit().putString("alarmset", alarmSet).commit();
	}

	public boolean getAlertSound() {
		return prefs.getBoolean("AlertSound", false);
	}

	public void setAlertSound(boolean alertSound) {
		prefs.edit().putBoolean("AlertSound", alertSound).commit();
	}

	public void setRememberLBS(boolean rememberLBS) {
		prefs.edit().putBoolean("RememberLBS", rememberLBS).commit();
	}

	public boolean getAlertVibration() {
		return prefs.getBoolean("AlertVibration", false);
	}

	public void setAlertVibration(boolean alertVibration) {
		prefs.edit().putBoolean("AlertVibration", alertVibration).commit();
	}

	public String getDeviceListArray() {
		// The whole device list is held as one string in whatever format setDeviceListArray was
		// given; empty when nothing was saved.
		return prefs.getString("deviceListArray", "");
	}

	public void setDeviceListArray(String deviceListArray) {
		prefs.edit().putString("deviceListArray", deviceListArray).commit();
	}

	public int getMapType() {
		return prefs.getInt("mapType", 0);
	}

	public void setMapType(int mapType) {
		prefs.edit().putInt("mapType", mapType).commit();
	}

	public int getSensitivity() {
		return prefs.getInt("SENSITIVITY", 0);
	}

	public void setSensitivity(int sensitivity) {
		prefs.edit().putInt("SENSITIVITY", sensitivity).commit();
	}

	public void setPrivacy(boolean privacy) {
		prefs.edit().putBoolean("Privacy", privacy).commit();
	}

	public boolean getPrivacy() {
		return prefs.getBoolean("Privacy", false);
	}

	public void setIsPay(boolean isPay) {
		prefs.edit().putBoolean("isPay", isPay).commit();
	}

	public void setBaoyang(boolean baoyang) {
		prefs.edit().putBoolean("Baoyang", baoyang).commit();
	}

	public void setHasRisk(boolean hasRisk) {
		prefs.edit().putBoolean("HasRisk", hasRisk).commit();
	}

	public void setRiskUrl(String riskUrl) {
		prefs.edit().putString("RiskUrl", riskUrl).commit();
	}

	public void setSelectedDevice(int selectedDevice) {
		prefs.edit().putInt("selectedDevice", selectedDevice).commit();
	}

	/**
	 * 0 when none has been chosen; MediaListAdapter sends this value as the device id in its
	 * delete requests.
	 */
	public int getSelectedDevice() {
		return prefs.getInt("selectedDevice", 0);
	}

	public void setNew201710(int new201710) {
		prefs.edit().putInt("new201710", new201710).commit();
	}

    public void setSelectedDeviceModel(int selectedDeviceModel) {
		prefs.edit().putInt("SelectedDeviceModel", selectedDeviceModel).commit();
	}

	public int getSelectedDeviceModel() {
		return prefs.getInt("SelectedDeviceModel", 0);
	}

	public void setSelectedDeviceIcon(int selectedDeviceIcon) {
		// Preference keys are case-sensitive, so the getter must use the same selectedDeviceICON
		// spelling.
		prefs.edit().putInt("selectedDeviceICON", selectedDeviceIcon).commit();
	}

	public int getSelectedDeviceIcon() {
		return prefs.getInt("selectedDeviceICON", 0);
	}

	public void setSelectedDeviceName(String selectedDeviceName) {
		prefs.edit().putString("selectedDeviceName", selectedDeviceName).commit();
	}

	public String getSelectedDeviceName() {
		return prefs.getString("selectedDeviceName", "");
	}

	public String getPushType() {
		return prefs.getString("PushType", "");
	}

	public String getPushId() {
		return prefs.getString("PushId", "");
	}

	public void setExpiryDate(String expirydate) {
		prefs.edit().putString("expirydate", expirydate).commit();
	}

	public void setExpiryDateAgain(String expirydateAgain) {
		// Writes the same expirydate key as setExpiryDate, so whichever of the two runs last
		// decides the stored value.
		prefs.edit().putString("expirydate", expirydateAgain).commit();
	}

    public void setOuserId(int ouserId) {
        prefs.edit().putInt("OuserId", ouserId).commit();
    }

    public void setNew201803(int new201803) {
        prefs.edit().putInt("new201803", new201803).commit();
    }

    public void setServiceUrl(String serviceUrl) {
        prefs.edit().putString("serviceUrl", serviceUrl).commit();
    }

	public void setAccountStatus(String accountstatus) {
		prefs.edit().putString("accountstatus", accountstatus).commit();
	}

    public String getUserName() {
        // Empty when no user name has been stored; getUserPass below behaves the same way.
        return prefs.getString("userName", "");
    }
    public String getUserPass() {
        return prefs.getString("userPass", "");
    }
	public String getSn() {
		// Defaults to the string "0" rather than an empty string.
		return prefs.getString("sn", "0");
	}

	public String getTimeZone() {
		return prefs.getString("timeZone", "");
	}

	public void setCommand(String command) {
		prefs.edit().putString("command", command).commit();
	}

	public void setUserId(int userId) {
		prefs.edit().putInt("userId", userId).commit();
	}

	public void setUserName(String userName) {
		prefs.edit().putString("userName", userName).commit();
	}

	public void setUserPass(String userPass) {
		prefs.edit().putString("userPass", userPass).commit();
	}

	public void setSn(String sn) {
		prefs.edit().putString("sn", sn).commit();
	}

	public void setTimeZone(String timeZone) {
		prefs.edit().putString("timeZone", timeZone).commit();
	}

	public void setShowDw(String showDw) {
		prefs.edit().putString("ShowDW", showDw).commit();
	}
}
