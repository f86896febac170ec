package com.cymero.sdk.entity;

public class Constants {

	// Account state result
	/**
	 * 操作成功
	 */
	public static final int ACCOUNT_RESULT_OK = 0;
	/**
	 * 用户被冻结或者未初始化，只有用户初始化并登录后状态才会变为UserState_Ok
	 */
	public static final int ACCOUNT_RESULT_ERR_USER_FREEZED = 1;
	/**
	 * 错误的用户密码
	 */
	public static final int ACCOUNT_RESULT_ERR_USER_PWD = 2;
	/**
	 * 后台服务器不可用或坐席都忙
	 */
	public static final int ACCOUNT_RESULT_ERR_SERVER_UNAVAILABLE = 3;
	/**
	 * 没有网络
	 */
	public static final int ACCOUNT_RESULT_ERR_NETWORK = 4;
	/**
	 * 异地登录
	 */
	public static final int ACCOUNT_RESULT_LOGIN_ELSEWHERE = 5;
	/**
	 * 需要重新登录
	 */
	public static final int ACCOUNT_RESULT_REQLOGIN = 6;
	/**
	 * 已登录
	 */
	public static final int ACCOUNT_RESULT_ALREADY_LOGIN = 7;
	/**
	 * 没有绑定
	 */
	public static final int ACCOUNT_RESULT_NO_BOUND = 8;
	/**
	 * 请求超时
	 */
	public static final int ACCOUNT_RESULT_TIMEOUT = 9;

	public static final int ACCOUNT_RESULT_NO_REDIRECT = 10;

	// Network connection type
	public static final int NETWORK_CONNECTED_WIFI = 0;
	public static final int NETWORK_CONNECTED_MOBILE = 1;

	// Contact state
	public static final int CONTACT_STATE_OFFLINE = 0;
	public static final int CONTACT_STATE_ONLINE = 1;
	public static final int CONTACT_STATE_BUSY = 3;
	public static final int CONTACT_STATE_REMOVED = 32;
	/**
	 * 48 is 32 | 16, so a test on bit 32 matches both CONTACT_STATE_REMOVED and
	 * CONTACT_STATE_ADDED; compare these with == instead.
	 */
	public static final int CONTACT_STATE_ADDED = 48;
	public static final int CONTACT_STATE_HIBERN = 64;

	public interface SockReq {
		/**
		 * ①start receiver thread
		 */
		public static final int START = 0;
		/**
		 * ②receiver a packet
		 */
		public static final int DATA = 1;
		/**
		 * ③for network problem solution
		 */
		public static final int CLOSE = 2;
		/**
		 * ④request to close the receiver thread
		 */
		public static final int STOP = 3;
	}

	/**
	 * TcpSock reports THRD_FAIL when connecting fails and THRD_EXIT when its read loop ends while
	 * still alive. Success is reported with SUCCESSFUL, which equals THRD_OK.
	 */
	public interface SockThrd {
		/**
		 * ①thread is ok
		 */
		public static final int THRD_OK = 0;
		/**
		 * ②timeout
		 */
		public static final int THRD_OUT = 1;
		/**
		 * ③thread exited
		 */
		public static final int THRD_EXIT = 2;
		/**
		 * ④thread stuff error
		 */
		public static final int THRD_FAIL = 3;

	}

	public static final int SUCCESSFUL = 0;
	public static final int FAILURE = -1;
	public static final int OFF = 0;
	/**
	 * TcpSock passes ON to TulApi.OnTcpState to mark a packet of received bytes.
	 */
	public static final int ON = 1;

	public static final int NOTIFY_SOUND_NONE = 0; // no notify
	public static final int NOTIFY_SOUND_SIMPLE = 1; // only use vibrator
	public static final int NOTIFY_SOUND_NORMAL = 2; // normal notify(vibrator
														// and ring tone)

	public static final int CMD_RESULT_OK = 0;
	/**
	 * CMD_RESULT codes skip 1 and 3; only 0, 2 and 4 are defined.
	 */
	public static final int CMD_RESULT_INNER_ERROR = 2; // internal error
	public static final int CMD_RESULT_NONETWORK = 4; // no network

	public static final int CMDRETRY_END = 0;
	public static final int CMDRETRY_NONE = 1;
	public static final int CMDRETRY_ONCE = 2;

	public static final int REINIT_SDES_TIMES = 20;

	public static final int UST_SESSION = 4;
	public static final int UST_ONLINE = 3;
	public static final int UST_OFFLINE = 2;
	public static final int UST_INITIALIZED = 1;
	public static final int UST_INITIALIZING = 0;

	/**
	 * UST() only returns UST_ONLINE or UST_OFFLINE, so it never yields this value or the negative
	 * states below.
	 */
	public static final int UST_LOGIN_KICK_OUT = 5;
	public static final int UST_UNINITIALIZED = -1;
	public static final int UST_NOSIM = -2;
	public static final int UST_BAD_ACCOUNT = -3;
	public static final int UST_NO_LOGIN = -4;
	public static final int UST_PWR_DOWN = -5;

	/**
	 * Maps a state bit mask to UST_ONLINE when bit 1 is set, otherwise UST_OFFLINE.
	 */
	public static int UST(int state) {
		// UST(6) gives 6 & 2 = 2, so UST_ONLINE, and UST(5) gives 5 & 2 = 0, so UST_OFFLINE.
		// UST(-1) also yields UST_ONLINE, since -1 has every bit set.
		return (state & 2) > 0 ? UST_ONLINE : UST_OFFLINE;
	}

	public static final int DIALOG_ACTION_NONE = 0;
	public static final int DIALOG_ACTION_MANDATORY = 1; // need session ack
	public static final int DIALOG_ACTION_INVITE = 2;

	// TalkReq result
	public static final int TALKREQ_SUCCESSFUL = 0;
	/**
	 * Each non-zero TALKREQ result is a distinct single bit (1, 2, 4, 8, 16, 32, 256), so a bit
	 * test never confuses two of them.
	 */
	public static final int TALKREQ_ERROR_USERID = 1;
	public static final int TALKREQ_SESSION_NULL = 2;
	public static final int TALKREQ_ERROR_SESSIONID = 4;
	public static final int TALKREQ_LINE_BUSY = 16;
	public static final int TALKREQ_USER_OFFLINE = 8;
	public static final int TALKREQ_NO_CONSUMER = 32;
	public static final int TALKREQ_DOUBLE_CLICK = 256;

	// TalkRel result
	public static final int TALKREL_SUCCESSFUL = 32768;

	// session type
	public static final int SESSION_TYPE_NONE = -1;
	public static final int SESSION_TYPE_CHANNEL = 0;
	public static final int SESSION_TYPE_DIALOG = 2;
	public static final int SESSION_TYPE_VIRTUAL = 3;

	// aggregation result
	public static final int E_AGGRE_OK = 0;
	public static final int E_AGGRE_NOT_ALLOWED = 1;
	public static final int E_AGGRE_NOT_IN_SESSION = 2;
	public static final int E_AGGRE_WRONG_CID = 3;
	public static final int E_AGGRE_HIGH_EXISTED = 4;
	public static final int E_AGGRE_ALREADY_STARTED = 5;
	public static final int E_AGGRE_TIMEOUT = 10;

	// monitor and aggregation session release reason
	public static final int SESSION_RELEASE_REASON_NORMAL = 0;
	public static final int SESSION_RELEASE_REASON_TIMEOUT = 1;
	public static final int SESSION_RELEASE_REASON_SYNC = 2;
	public static final int SESSION_RELEASE_REASON_NO_MEMBERSHIP = 3;
	public static final int SESSION_RELEASE_REASON_CHANNEL_REMOVED = 4;
	public static final int SESSION_RELEASE_REASON_ALREADY_EXISTED = 5;
	public static final int SESSION_RELEASE_REASON_EMPTY_MEMBERS = 6;
	public static final int SESSION_RELEASE_REASON_MEMBER_BUSY = 7;
	public static final int SESSION_RELEASE_REASON_WRONG_NAME = 8;
	public static final int SESSION_RELEASE_REASON_UNKNOW = 10;

	// NewDialog reject_type
	public static final int SESSION_NEW_DIALOG = 0x00000082;
	/**
	 * Differs from SESSION_NEW_DIALOG only in bit 0x40 (0xC2 = 0x82 | 0x40).
	 */
	public static final int SESSION_NEW_DIALOG_BY_NAME = 0x000000C2;

	// lowest priority
	public static final int LOWEST_PRIORITY = 100;

	// Support amr and evrc coding type
	public static final int EVRCPLTYPE = 116;
	public static final int AMRPLTYPE = 114;
	public static final int REDPLTYPE = 115;
	// channel member state
	public static final int IDERR = 0;

	// if evrc, coding length per packet during call
	public static final int EVRC_HR_SIZE = 10;
	// if amr475, coding length per packet during call
	public static final int AMR475_SIZE = 12;
}
