/*
 * Holds the signed-in user's identity and preferences in memory, mirrored into SettingsStore under
 * fixed keys. The singleton loads every field from the store when first built. Each setter updates
 * its field and writes the same key, most of them only when the value changes or the input is
 * non-empty. Boolean settings are stored as "1" or "0". clear wipes the store and resets the
 * fields. userRole is never stored and starts at 0.
 */
package app.core;

import android.text.TextUtils;

/*
* **************************************************
* 功能：用户信息类
* 备注：
*		1。维护用户的设置信息
*		2。用户身份认证信息
* **************************************************
* */
public class UserProfile {
	/* 角色设置状态 */
	private int userRole = 0;
	/* 用户ID */
	private int userId;
	/* 用户密码 */
	private String userPwd;
	/* 用户名 */
	private String userName;
	/* 定位开关 1:打开 0:关闭 */
	private boolean locationOpen;
	/* 单键触发 1:打开 0:关闭 */
	private boolean singleTriggerOpen;
	/* 昵称 */
	private String nickName;
	// 消息声音设置
	private boolean voiceState;
	// 录音震动设置
	private boolean recordShake;
	// 消息震动设置
	private boolean msgShake;
	/* 用户公司、令牌和头像 */
	private String company, token,avatar;
	/* 用户电话信息 */
	private String phone, phonePwd;
	private static UserProfile instance;
	private UserProfile() {
		loadSettings();
	}
	private void loadSettings() {
		userRole = 0;
		// -1 is the fallback handed to parseIntOr, and clear also sets -1.
		userId = SettingsStore.parseIntOr(SettingsStore.getInstance().getValue("user_id"), -1);
		userName = SettingsStore.getInstance().getValue("user_name");
		userPwd = SettingsStore.getInstance().getValue("user_pwd");
		nickName = SettingsStore.getInstance().getValue("user_nick_name");
		company = SettingsStore.getInstance().getValue("user_company");
		token = SettingsStore.getInstance().getValue("token");
		avatar = SettingsStore.getInstance().getValue("user_avatar");
		phone = SettingsStore.getInstance().getValue("user_phone");
		phonePwd = SettingsStore.getInstance().getValue("user_phone_pwd");
		String locationSetting = SettingsStore.getInstance().getValue("location_open");
		String singleTriggerSetting = SettingsStore.getInstance().getValue(
				"single_trigger_open");
		String voiceSetting = SettingsStore.getInstance().getValue("voice_state");
		String recordShakeSetting = SettingsStore.getInstance().getValue("record_shake");
		String msgShakeSetting = SettingsStore.getInstance().getValue("msg_shake");
		// Each boolean is on only for the exact string "1"; for example, "true" leaves location
		// off. Empty means off for every setting except voice, which defaults on.
		if (TextUtils.isEmpty(locationSetting)) {
			locationOpen = false;
		} else {
			if (locationSetting.equals("1")) {
				locationOpen = true;
			} else {
				locationOpen = false;
			}
		}

		if (TextUtils.isEmpty(singleTriggerSetting)) {
			singleTriggerOpen = false;
		} else {
			if (singleTriggerSetting.equals("1")) {
				singleTriggerOpen = true;
			} else {
				singleTriggerOpen = false;
			}
		}
		if (TextUtils.isEmpty(voiceSetting)) {
			voiceState = true;
		} else {
			if (voiceSetting.equals("1")) {
				voiceState = true;
			} else {
				voiceState = false;
			}
		}

		// 消息声音设置
		if (TextUtils.isEmpty(voiceSetting)) {
			voiceState = true;
		} else {
			if (voiceSetting.equals("1")) {
				voiceState = true;
			} else {
				voiceState = false;
			}
		}
		// 录音震动
		if (TextUtils.isEmpty(recordShakeSetting)) {
			recordShake = false;
		} else {
			if (recordShakeSetting.equals("1")) {
				recordShake = true;
			} else {
				recordShake = false;
			}
		}
		// 消息震动
		if (TextUtils.isEmpty(msgShakeSetting)) {
			msgShake = false;
		} else {
			if (msgShakeSetting.equals("1")) {
				msgShake = true;
			} else {
				msgShake = false;
			}
		}

	}

	/**
	 * Synchronized so two first callers cannot build two instances; stored settings are read only
	 * during that first build.
	 */
	public static synchronized UserProfile getInstance() {
		if(instance == null) {
			instance = new UserProfile();
		}
		return instance;
	}

	/**
	 * Unlike the boolean setters, this writes the store even when the id is unchanged.
	 */
	public void setUserId(int id) {
		userId = id;
		SettingsStore.getInstance().setValue(String.valueOf(id), "user_id");
	}
	
	/**
	 * Kept in memory only; isRoleSet is true just for role 1.
	 */
	public void setUserRole(int role) {
		userRole = role;
	}

	public void setVoiceState(boolean voiceState) {
		if (this.voiceState != voiceState) {
			this.voiceState = voiceState;
			SettingsStore.getInstance().setValue(voiceState ? "1" : "0",
					"voice_state");
		}
	}

	public boolean isLocationOpen() {
		return locationOpen;
	}

	public boolean isMsgShake() {
		return msgShake;
	}

	public String getNickName() {
		return nickName;
	}

	public boolean isRecordShake() {
		return recordShake;
	}

	//fix avatar
	public String fixAvatarUrl(String url)
	{
		// Replaces the exact 48x48 resize suffix with the 100x100 circular PNG suffix. Null,
		// empty, or URLs without that suffix come back unchanged.
		if (TextUtils.isEmpty(url))
			return url;

		String strItourling = "?x-oss-process=image/resize,h_48,w_48";
		String strItourling_new = "?x-oss-process=image/resize,m_fixed,h_100,w_100/circle,r_100/format,png";
		if (url.contains(strItourling)) {
			url = url.replace(strItourling,strItourling_new);
		}
		return url;
	}


	public String getAvatar() {
		return avatar;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isRoleSet() {
		return userRole == 1;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhonePwd() {
		return phonePwd;
	}

	public String getToken() {
		return token;
	}

	public String getAvatarThumb() {
		String user_avatar = avatar;

		// Any avatar string containing "oss" gets the 100x100 circle suffix appended; an empty
		// avatar or one without "oss" is returned as stored.
		if (!TextUtils.isEmpty(user_avatar)&&user_avatar.contains("oss")) {
			user_avatar = user_avatar + "?x-oss-process=image/resize,m_fixed,h_100,w_100/circle,r_100/format,png";

		}
		return user_avatar;
	}


	public boolean isSingleTriggerOpen() {
		return singleTriggerOpen;
	}

	/**
	 * Calls clearSettings first, then resets booleans to the defaults loadSettings gives empty
	 * settings (voice on, the rest off) and userId to -1.
	 */
	public void clear() {
		SettingsStore.getInstance().clearSettings();
		userRole = 0;
		userId = -1;
		userName = "";
		userPwd = "";
		locationOpen = false;
		singleTriggerOpen = false;
		nickName = "";
		voiceState = true;
		recordShake = false;
		msgShake = false;
		company = "";
		token = "";
		phone = "";
		avatar = "";
		phonePwd = "";
	}

	/**
	 * True when either the name or the password is null or empty.
	 */
	public boolean isCredentialsEmpty() {
		return TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd);
	}

	/**
	 * An empty argument leaves that field and its stored key untouched, so phone and phone
	 * password can be updated separately.
	 */
	public void updatePhone(String phone, String phonePwd) {
		if (!TextUtils.isEmpty(phone)) {
			this.phone = phone;
			SettingsStore.getInstance().setValue(this.phone, "user_phone");
		}
		if (!TextUtils.isEmpty(phonePwd)) {
			this.phonePwd = phonePwd;
			SettingsStore.getInstance().setValue(this.phonePwd, "user_phone_pwd");
		}
	}

	/**
	 * Writes all three keys unconditionally, including null or empty values.
	 */
	public void setCredentials(String userName, String userPwd, String company) {
		this.userName = userName;
		this.userPwd = userPwd;
		this.company = company;
		SettingsStore.getInstance().setValue(userName, "user_name");
		SettingsStore.getInstance().setValue(userPwd, "user_pwd");
		SettingsStore.getInstance().setValue(company, "user_company");
	}

	/**
	 * phone, token and avatar change only when non-empty. nickName goes through setNickName, which
	 * stores any changed value, even an empty one.
	 */
	public void updateAccount(String phone, String avatar, String nickName, String token) {
		if (!TextUtils.isEmpty(phone)) {
			this.phone = phone;
			SettingsStore.getInstance().setValue(this.phone, "user_phone");
		}
		setAvatar(avatar);
		if (!TextUtils.isEmpty(token)) {
			this.token = token;
			SettingsStore.getInstance().setValue(this.token, "token");
		}
		setNickName(nickName);
	}

	public void setLocationOpen(boolean locationOpen) {
		if (this.locationOpen != locationOpen) {
			this.locationOpen = locationOpen;
			SettingsStore.getInstance().setValue(this.locationOpen ? "1" : "0",
					"location_open");
		}
	}

	public void setMsgShake(boolean msgShake) {
		if (this.msgShake != msgShake) {
			this.msgShake = msgShake;
			SettingsStore.getInstance().setValue(this.msgShake ? "1" : "0",
					"msg_shake");
		}
	}

	public void setNickName(String nickName) {
		// TextUtils.equals treats two nulls as equal, so moving from null to null writes nothing.
		if (!TextUtils.equals(this.nickName, nickName)) {
			this.nickName = nickName;
			SettingsStore.getInstance().setValue(this.nickName,
					"user_nick_name");
		}
	}

	public void setRecordShake(boolean recordShake) {
		if (this.recordShake != recordShake) {
			this.recordShake = recordShake;
			SettingsStore.getInstance().setValue(this.recordShake ? "1" : "0",
					"record_shake");
		}
	}

	public void setSingleTriggerOpen(boolean singleTriggerOpen) {
		if (this.singleTriggerOpen != singleTriggerOpen) {
			this.singleTriggerOpen = singleTriggerOpen;
			SettingsStore.getInstance().setValue(
					this.singleTriggerOpen ? "1" : "0",
					"single_trigger_open");
		}
	}

	public void setAvatar(String avatar) {
		// Empty input is ignored, so this cannot blank the avatar; only clear resets it.
		if(!TextUtils.isEmpty(avatar)) {
			this.avatar = avatar;
			SettingsStore.getInstance().setValue(this.avatar,"user_avatar");
		}
	}
}
