/*
 * Collects the integer and string codes shared across the SDK: retry counts, session and channel
 * types, result and error codes, Bluetooth and BLE states and audio routes. It also has three
 * lookup methods that map session-type names and contact-status names to these codes. Groups reuse
 * the same small numbers (0 is SUCCESSFUL, IDERR, SESSION_TYPE_ECHO and BLE_DISCONNECTED alike),
 * so a value means something only together with the group it came from.
 */
package com.bluetooth.sdk.entity;

public class Constant {
	public static final int CMDRETRY_NONE = 1;
	public static final int CMDRETRY_ONCE = 2;
	public static final int CMDRETRY_TWICE = 3;
	/**
	 * Derived as CMDRETRY_TWICE + 1 = 4, one above the largest retry setting, while CMDRETRY_END
	 * is 0, below CMDRETRY_NONE.
	 */
	public static final int CMDRETRY_MAX = CMDRETRY_TWICE + 1;
	public static final int CMDRETRY_END = 0;

	public static final int MAXRCVBUFFERRATE = 300;
	public static final int MAXSENDREDRATE = 1;
	/**
	 * Derived as MAXSENDREDRATE + 4 = 5.
	 */
	public static final int MAXAUDIORATE = MAXSENDREDRATE + 4;

	// session type
	public static final int SESSION_TYPE_NONE = 128;
	public static final int SESSION_TYPE_ECHO = 0;
	public static final int SESSION_TYPE_LOCAL = 1;
	public static final int SESSION_TYPE_CHANNEL = 2;
	public static final int SESSION_TYPE_EVNELIX = 3;
	public static final int SESSION_TYPE_ADV = 4;
	public static final int SESSION_TYPE_CALL = 5;

	// channel type
	public static final int CHANNEL_PRIVATE = 1;
	public static final int CHANNEL_PUBLIC = 2;

	/**
	 * IDERR and SUCCESSFUL share 0, and ERR and FAILURE share -1 (as does inValidId further down),
	 * so these codes cannot be told apart by value alone.
	 */
	public static final int IDERR = 0;
	public static final int ERR = -1;
	public static final int AERR = -2;
	public static final int SUCCESSFUL = 0;
	public static final int FAILURE = -1;
	public static final int ON = 1;
	public static final int OFF = 0;
	public static final int BK = 2;
	public static final int UBK = 3;
	public static final int ION = 4;
	public static final int DELAY = 5;
	public static final int DONE = 6;

	// user type
	public static final int USER_TYPE_VISITOR = 0;
	public static final int USER_TYPE_REGISTERED = 32;

	// contact state
	public static final int CONTACT_STATE_OFFLINE = 0;
	public static final int CONTACT_STATE_ADDED = 3;
	public static final int CONTACT_STATE_REMOVED = 4;
	public static final int CONTACT_STATE_BUSY = 5;

	public static final int ERR_SCO_CLOSED = 0;
	public static final int ERR_SCO_ACTIVE = 1;
	public static final int ERR_SCO_DEACTIVE = 2;
	public static final int ERR_SCO_INIT = 3;

	// bluetooth pairing state
	public static final int BLT_IS_PAIRED = 0;
	public static final int BLT_NOT_SUPPORT = 1;
	public static final int BLT_NOT_OPEN = 2;
	public static final int BLT_NO_OFF_CALL_FEATURE = 3;
	public static final int BLT_NOT_PAIRED = 4;

	public static final int BLE_DISCONNECTED = 0;
	public static final int BLE_CONNECTED = 1;
	public static final int BLE_CONNECTING = 2;
	public static final int BLE_SCANNING = 3;
	public static final int BLE_NONE = 4;
	public static final int BLE_SCAN_STOPPED = 5;

	// Auth process result
	public static final int E_AUTH_REQ_OK = 0;
	public static final int E_AUTH_INNER_ERR = 1;
	public static final int E_AUTH_SMS_SERVER = 2;
	public static final int E_AUTH_BOUND_EXIST = 3;
	public static final int E_AUTH_TIMEOUT = 4;
	public static final int E_AUTH_PHONE_MISMATCH = 5;
	public static final int E_AUTH_CODE_MISMATCH = 6;

	public static final int E_AUTH_NO_PHONE = 7;
	public static final int E_AUTH_NO_USER = 8;
	public static final int E_AUTH_PHONE_USED = 9;
	public static final int E_AUTH_PHONE_INVALID = 10;

	/**
	 * Set apart from the contiguous 0–10 auth results, so 11 to 19 match no auth result.
	 */
	public static final int E_AUTH_UNKNOW = 20;

	public static final int AUDIO_PHONEBODY = 1;
	public static final int AUDIO_BLUEHANDSET = 2;
	public static final int AUDIO_EARPHONE = 3;
	public static final int AUDIO_APPLEHS = 4;
	public static final int AUDIO_BLE = 5;

	public static final String JMI_BT = "TL-PTT01";
	public static final int PTT_TYPE_SCREEN = 0;
	public static final int PTT_TYPE_SPP = 1;
	public static final int PTT_TYPE_BLE = 2;

	// channel in string
	public static String channelInt2Str(int channelType) {
		// Starts as the empty string, which is returned for any type outside 0–5,
		// SESSION_TYPE_NONE (128) included; channelStr2Int maps that empty string back to 128, so
		// the pair round-trips 0–5 and 128, while an unknown type such as 7 comes back as 128.
		String tmp = "";
		switch (channelType) {
		case Constant.SESSION_TYPE_ECHO:
			tmp = "echo";
			break;
		case Constant.SESSION_TYPE_LOCAL:
			tmp = "local";
			break;
		case Constant.SESSION_TYPE_CHANNEL:
			tmp = "channel";
			break;
		case Constant.SESSION_TYPE_EVNELIX:
			tmp = "tour_link";
			break;
		case Constant.SESSION_TYPE_ADV:
			tmp = "promotion";
			break;
		case Constant.SESSION_TYPE_CALL:
			tmp = "dialog";
			break;
		default:
			break;
		}
		return tmp;
	}

	/**
	 * Matches with exact, case-sensitive equals called on the argument, so a null name throws
	 * NullPointerException and a name such as "Echo" falls through to SESSION_TYPE_NONE (128).
	 */
	public static int channelStr2Int(String channelType) {
		if (channelType.equals("echo")) {
			return SESSION_TYPE_ECHO;
		} else if (channelType.equals("local")) {
			return SESSION_TYPE_LOCAL;
		} else if (channelType.equals("channel")) {
			return SESSION_TYPE_CHANNEL;
		} else if (channelType.equals("tour_link")) {
			return SESSION_TYPE_EVNELIX;
		} else if (channelType.equals("promotion")) {
			return SESSION_TYPE_ADV;
		} else if (channelType.equals("dialog")) {
			return SESSION_TYPE_CALL;
		} else
			return SESSION_TYPE_NONE;
	}

	/**
	 * Returns bare numbers that line up with the CONTACT_STATE constants (offline 0, added 3,
	 * removed 4, busy 5); "online" gives 1, which has no CONTACT_STATE constant but equals
	 * UST_ONLINE. Any unrecognised name also yields 0, so it reads the same as "offline", and a
	 * null name throws NullPointerException.
	 */
	public static int contactStatus2Int(String statusType) {
		if (statusType.equals("online")) {
			return 1;
		} else if (statusType.equals("offline")) {
			return 0;
		} else if (statusType.equals("removed")) {
			return 4;
		} else if (statusType.equals("added")) {
			return 3;
		} else if (statusType.equals("busy")) {
			return 5;
		} else
			return 0;
	}

	public static final int inValidId = -1;

	public static final int CMD_RESULT_OK = 0;
	public static final int CMD_RESULT_NONETWORK = 4;

	// user registration result
	public static final int USER_REG_CODE_EXIST = 1;
	public static final int USER_REG_WRONG_PASS = 2;
	public static final int USER_REG_USER_EXIST = 3;
	public static final int USER_REG_INVALID_NAME = 4;
	public static final int USER_REG_LIMITED = 5;
	/**
	 * Registration results run 1–5 and then jump to 7; no code in this group uses 6.
	 */
	public static final int USER_REG_UNKNOW = 7;

	public static final int E_PUBCH_OK = 0;
	public static final int E_PUBCH_OWNER = 1;
	public static final int E_PUBCH_TYPE = 2;
	public static final int E_PUBCH_NOTALLOW = 3;
	public static final int E_PUBCH_TIMEOUT = 4;
	public static final int E_PUBCH_NOTOWNER = 5;
	public static final int E_PUBCH_PASSWORD = 6;
	public static final int E_PUBCH_OVERLIMIT = 7;

	// session release reason
	public static final int SESSION_RELEASE_REASON_NORMAL = 0;
	public static final int SESSION_RELEASE_REASON_TIMEOUT = 1;
	public static final int SESSION_RELEASE_REASON_NOMEMBERS = 2;
	public static final int SESSION_RELEASE_REASON_NOANSWER = 3;
	public static final int SESSION_RELEASE_REASON_UNKNOW = 4;
	public static final int SESSION_RELEASE_REASON_CHANNEL_REMOVED = 5;
	public static final int SESSION_RELEASE_REASON_NO_GPS = 6;
	public static final int SESSION_RELEASE_REASON_ALREADY_EXISTED = 7;
	public static final int SESSION_RELEASE_REASON_WRONG_MEMBERSHIP = 8;
	// invite
	public static final int INVITE_CODE_EXPIRED = 9;
	/**
	 * Together with INVITE_CODE_EXPIRED (9) just above, the invite codes continue the
	 * release-reason numbering (9–11 after 0–8), so the two groups never share a value.
	 */
	public static final int INVITE_CODE_NOTEXIST = 10;
	public static final int INVITE_NAME_EXISTED = 11;

	//notification sound types
	public static final int NOTIFY_SOUND_NORMAL = 0;
	public static final int NOTIFY_SOUND_SIMPLE = 1;
	public static final int NOTIFY_SOUND_DIALOG = 2;
	public static final int NOTIFY_SOUND_NONE = 3;
	/**
	 * 32768 is 1 << 15, a bit that none of the sound types 0–3 set; TALKREL_SUCCESSFUL further
	 * down has the same value.
	 */
	public static final int NOTIFY_SOUND_BLT = 32768;

	public static final int ACCOUNT_RESULT_OK = 0;
	public static final int ACCOUNT_RESULT_ERR_USER_NOTEXIST = 1;
	public static final int ACCOUNT_RESULT_ERR_USER_PWD = 2;
	public static final int ACCOUNT_RESULT_ERR_SERVER_UNAVAILABLE = 3;
	public static final int ACCOUNT_RESULT_ERR_NETWORK = 4;
	public static final int ACCOUNT_LOGIN_ELSEWHERE = 5;

	/**
	 * Account results skip 6 between ACCOUNT_LOGIN_ELSEWHERE (5) and ACCOUNT_RESULT_ALREADY_LOGIN
	 * (7).
	 */
	public static final int ACCOUNT_RESULT_ALREADY_LOGIN = 7;
	public static final int ACCOUNT_RESULT_OTHER_LOGIN = 8;
	public static final int ACCOUNT_RESULT_NOT_BOUND = 9;
	public static final int ACCOUNT_RESULT_TIMEOUT = 10;
	public static final int ACCOUNT_RESULT_PREOK = 11;
	public static final int ACCOUNT_RESULT_INNER_ERROR = 12;

	public final static int SERVICE_TYPE_AVATOR = 1;

	// user status
	public static final int UST_ONLINE = 1;
	public static final int UST_ONLINE_BG = 2;

	// talk request result
	public static final int TALKREQ_SUCCESSFUL = 0;
	/**
	 * Apart from TALKREQ_SUCCESSFUL (0), each talk-request result is a distinct power of two (1,
	 * 2, 4, 8, 16, 32, 256), so no two share a bit; they are declared out of numeric order, with
	 * 16 before 8.
	 */
	public static final int TALKREQ_ERROR_USERID = 1;
	public static final int TALKREQ_SESSION_NULL = 2;
	public static final int TALKREQ_ERROR_SESSIONID = 4;
	public static final int TALKREQ_LINE_BUSY = 16;
	public static final int TALKREQ_USER_OFFLINE = 8;
	public static final int TALKREQ_DOUBLE_CLICK = 256;
	public static final int TALKREQ_NO_CONSUMER = 32;

	/**
	 * Same value, 1 << 15, as NOTIFY_SOUND_BLT; it shares no bit with any of the TALKREQ codes
	 * above.
	 */
	public static final int TALKREL_SUCCESSFUL = 32768;
	
	
	public static final int NETWORK_CONNECTED_WIFI = 0;
	public static final int NETWORK_CONNECTED_MOBILE = 1;


}
