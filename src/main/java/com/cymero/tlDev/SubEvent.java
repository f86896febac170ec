/*
 * Integer event ids shared through one interface. All are even and distinct, running from 1006 to
 * 1100 with 2026 as the one outlier. The values 1020, 1022, 1026, 1058 and 1098 are left unused.
 */
package com.cymero.tlDev;

@SuppressWarnings ("unused")
public interface SubEvent {
	int EvBltSppConnected = 1006;
	int EvBltHandsetClose = 1008;
	int EvBltAudioStateChange = 1010;
	int EvAclConnectivityChange = 1012;
	int EvBltProfileConnected = 1014;
	int EvAudioOutputRequest = 1018;
	// Declared after 1018 but set to 1016, so the order of declaration does not follow the order
	// of values.
	int EvNotifyAllowRecording = 1016;
	int EvAudioOutputRelease = 1024;
	// 2026 lies outside the 1006 to 1100 band that holds every other id here.
	int EvBltAudioDevError = 2026;
	int EvDelayStopEnd = 1028;
	int EvBltInitialized = 1030;
	int EvPttStatusChanged = 1032;
	int EvPlayLastSpeaking = 1034;
	int EvLastSpeakingEnd = 1036;
	int EvBltPttPressed = 1038;
	int EvBltPttReleased = 1040;
	int EvBltAudioTurnedOn = 1042;
	int EvBltAudioTurnedOff = 1044;
	int EvSpeechTransCutted = 1046;
	int EvSpeechSenderDelayed = 1048;
	int EvSpeechSenderBroken = 1050;
	int EvPlayNotifySound = 1052;
	int EvStopPlayLast = 1054;
	int EvTalkRequestDeny = 1056;
	int EvScreenOn = 1060;
	int EvPhoneCallIncoming = 1062;
	int EvMakeVibrate = 1064;
	int EvNotifySoundEnd = 1066;
	int EvScoConnected = 1068;
	int EvScoDisconnected = 1070;
	int EvAclConnected = 1072;
	int EvAclDisconnected = 1074;
	int EvScoPConn = 1076;
	int EvBltScoError = 1078;
	int EvBltClosed = 1080;
	int EvInitTimeout = 1082;
	int EvDelayStop = 1084;
	int EvScoConnecting = 1086;
	int EvRtStartPlay = 1088;
	int EvRtPausePlay = 1090;
	int EvRtStopPlay = 1092;
	int EvRecMeter = 1094;
	int EvPlyMeter = 1096;
	int EvLastMaxMediaInterval = 1100;
}
