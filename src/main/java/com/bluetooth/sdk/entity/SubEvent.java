/*
 * Lists sub-event codes as interface constants, implicitly public static final, in the band
 * 1006–1104, which no Event code uses.
 */
package com.bluetooth.sdk.entity;

public interface SubEvent {
	/**
	 * Codes step by 2 from 1006, with gaps such as 1020–1022 and 1056–1062 left unassigned.
	 */
	public static final int EvBltSppConnected = 1006;
	public static final int EvBltSppDisconnected = 1008;
	public static final int EvBltAudioStateChange = 1010;
	public static final int EvAclConnectivityChange = 1012;
	public static final int EvBltHFPConnected = 1014;
	public static final int EvNotifyAllowRecording = 1016;
	public static final int EvAudioOutputRequest = 1018;
	
	public static final int EvAudioOutputRelease= 1024;
	public static final int EvBltAudioDevError = 1026;
	public static final int EvBltDeinitRequest = 1028;
	public static final int EvBltInitRequest = 1030;
	public static final int EvPttStatusChanged = 1032;
	public static final int EvPlayLastSpeaking = 1034;
	public static final int EvLastSpeakingEnd = 1036;
	public static final int EvBltPttPressed = 1038;
	public static final int EvBltPttReleased = 1040;
	public static final int EvBltAudioTurnedOn = 1042;
	public static final int EvBltAudioTurnedOff = 1044;
	
	public static final int EvSpeechTransCutted = 1046;
	public static final int EvSpeechSenderDelayed = 1048;
	public static final int EvPlayNotifySound = 1050;
	public static final int EvStopPlayLast = 1052;
	public static final int EvTalkRequestDeny = 1054;
	
	/**
	 * Resumes at 1064 after EvTalkRequestDeny (1054), skipping four values.
	 */
	public static final int EvMakeVibrate = 1064;
	public static final int EvNotifySoundEnd = 1066;
	
	public static final int EvScoConnected = 1068;
	public static final int EvScoDisconnected = 1070;
	public static final int EvAclConnected = 1072;
	public static final int EvAclDisconnected = 1074;
	public static final int EvScoPConn = 1076;
	public static final int EvBltScoError = 1078;
	
	/**
	 * The only odd code here: EvPhoneBltOpened is 1081, one above EvPhoneBltClosed (1080) declared
	 * after it, so the pair differs only in its lowest bit.
	 */
	public static final int EvPhoneBltOpened = 1081;
	public static final int EvPhoneBltClosed = 1080;
	public static final int EvInitTimeout = 1082;
	public static final int EvDelayStop = 1084;
	public static final int EvBltAudioInit = 1088;
	public static final int EvBltBackKey = 1092;
	public static final int EvBltPLastKey = 1094;
	public static final int EvBltVolumeKey = 1096;
	
	/**
	 * Portrait codes resume at 1100 after the Bluetooth key codes end at 1096.
	 */
	public static final int EvUploadPortrait = 1100;
	public static final int EvDownloadPortrait = 1102;
	public static final int EvGetPortraits = 1104;
}
