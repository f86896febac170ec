/*
 * Holds the integer codes shared by the SDK as interface constants, which are implicitly public,
 * static and final. They fall into groups: TTS engine states, key input, negative alarm codes,
 * secret-code channel requests, POC request commands and POC push messages. Values repeat across
 * groups; for example, Idle and TtsInit are both 0 and KeyFun equals TtsBegin at 2. A code
 * therefore only has meaning within its group.
 */
package com.cymero.sdk;

public interface MsgCode{

    int MC_GETFRIENDS = 1000;


    //Engine messages
    int Idle = 0;
    int TtsDeinit = 1;
    int TtsBegin = 2;
    int TtsData = 3;
    int TtsInt = 4;
    int TtsEnd = 5;
    int TtsFail = 6;
    int TtsInit = 0;

    //Input messages
    int KeyFun = 2;
    int KeyUp = 3;
    int KeyDown = 4;

    //alarm message
    int ALM_BAD_KEY = -1;
    int ALM_NO_SIMCARD = -2;
    int ALM_NO_SIGNAL = -3;
    int ALM_NET_WAIT = -4;
    int ALM_REG_FAILED = -5;
    int ALM_COOKIE_EXPIRED = -6;
    int ALM_WRONG_PASSWD = -7;
    int ALM_REDIRECT = -8;
    int ALM_UNREG_ICCID = -9;
    int ALM_FREEZED = -10;
    int ALM_BIND = -11;
    int ALM_UNKNOWN = -12;

    int ERequestCreateSecretCodeChannel = 50;
    int ERequestDeleteSecretCodeChannel = 51;
    int ERequestJoinSecretCodeChannel = 52;
    int ERequestQuerySecretCodeChannelPassword = 53;
    int ERequestChangeSecretCodeChannelPassword = 55;
    int ERequestChangeSecretCodeChannelName = 56;
    int ERequestRemoveSecretCodeChannelMember = 57;
    int ERequestSendChannelMessageToCodeChannel = 58;
    int ERequestRemoveSNBind = 59;
    int ERequestSetCodeChannelMemberNickName = 60;
    int ERequestSetCodeChannelMemberIcon = 61;
    int ERequestQueryCodeChannelInfo = 62;
    int ERequestQueryUserInfoBySN = 63;
    int ERequestStopQueryUserInfoBySN = 64;



    //Poc Requests messages
    int EReqMonitor = 7;
    int EReqUnmonitor = 8;
    int EReqEnter = 9;
    int EReqInvite = 10;
    int EReqTalkRequest = 11;
    int EReqTalkRelease = 12;
    int EReqGetChannels = 13;
    int EReqGetMembers = 14;
    int EReqKey = 16;
    int OpenPoc = 102;
    int SimReq = 108;
    int WakelockReq = 110;
    int NetOnReq = 104;
    int ArmRTC = 106;
    int GpsReq = 112;
    int ttsStat = 116;
    int pppOn = 114;
    int TcpReq = 120;
    int UdpReq = 118;
    /**
     * Codes written in hex share the numbering of the decimal ones: 0x14 is 20 and 0x50 is 80.
     */
    int EReqSendU2UMessage = 0x14;

    int EReqAddFriend = 0x1A;
    int EReqRemoveFriend = 0x1B;
    int EReqGetFriends = 0x29;

    int EReqSetCodec = 0x28;
    int EReqSetIccid = 0x27;

    int EReqReportGps = 0x50;
    int EReqReportPatrol = 0x51;

    //Poc push messages
    int PocMsg = 100;
    int PlayerMeter = 122;

}
