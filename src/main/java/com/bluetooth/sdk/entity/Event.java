/*
 * Defines the integer event codes passed between the SDK's parts, grouped by area. Most are
 * offsets from EvUSERBEGIN (99), and every such offset is odd, so those codes are even numbers
 * from 100 to 576 in bands of their own. A small fixed band from 10 to 58 covers the routing and
 * command events, and the nested UI interface derives its codes from EvUI. EvMSGCONNECT (2000) and
 * EvUSER (3000) stand apart from both.
 */
package com.bluetooth.sdk.entity;

public class Event {

	// word routines
	public static final int EvSYSTEM = 10;
	public static final int EvIM = 12;
	public static final int EvSSE = 14;
	public static final int EvFSM = 16;
	public static final int EvMEDIA = 18;
	public static final int EvUI = 20;

	/**
	 * EvUI + 30 = 50, which falls in the gap between EvCMDACKTIMEOUT (46) and EvSTARTPOCSERVICE
	 * (52), so it matches no other code.
	 */
	public final static int EvANY = EvUI + 30;
	public static final int EvUSERBEGIN = 99;

	/**
	 * 3000 lies above every other code here, including EvMSGCONNECT (2000) and the UI band
	 * 2200–2234.
	 */
	public static final int EvUSER = 3000;

	/**
	 * The +1..+15 offsets give 100 (EvCREATEUSER) through 114 (EvLOGOUT).
	 */
	public static final int EvCREATEUSER = EvUSERBEGIN + 1;
	public static final int EvLOGIN = EvUSERBEGIN + 3;
	public static final int EvRECONNECT = EvUSERBEGIN + 5;
	public static final int EvPING = EvUSERBEGIN + 7;
	public static final int EvASKALIVE = EvUSERBEGIN + 9;
	public static final int EvSERVERPING = EvUSERBEGIN + 11;

	// Event>user
	public static final int EvNETWORKPANG = EvUSERBEGIN + 13;
	public static final int EvLOGOUT = EvUSERBEGIN + 15;

	// Event>sml
	public static final int EvCMDACK = 40;
	public static final int EvCMDREQ = 42;
	public static final int EvNEXTCMD = 44;
	public static final int EvCMDACKTIMEOUT = 46;

	public static final int EvSTARTPOCSERVICE = 52;
	public static final int EvSTOPPOCSERVICE = 54;
	public static final int EvSERVICESTARTOK = 56;
	public static final int EvRTPNOACK = 58;

	// event>others
	public static final int EvSETNICKNAME = EvUSERBEGIN + 101;
	/**
	 * With EvSETNICKNAME just above, the +101..+123 offsets and the GPS offsets +131..+135 fill
	 * the 200–234 band.
	 */
	public static final int EvUNDISTUBED = EvUSERBEGIN + 103;
	public static final int EvPEERSTATUS = EvUSERBEGIN + 105;
	public static final int EvSETPASS = EvUSERBEGIN + 107;
	public static final int EvSETSTATUS = EvUSERBEGIN + 109;
	// Event_Friends
	public static final int EvGETFRIENDS = EvUSERBEGIN + 111;
	public static final int EvSHAKESCREEN = EvUSERBEGIN + 113;
	public static final int EvSHAKESCREENACK = EvUSERBEGIN + 115;
	public static final int EvSHAKINGMYSCREEN = EvUSERBEGIN + 117;

	public static final int EvAUTHREQUEST = EvUSERBEGIN + 119;
	public static final int EvAUTHBINDING = EvUSERBEGIN + 121;
	public static final int EvAUTHRESETPASS = EvUSERBEGIN + 123;

	// event>GPS
	public static final int EvGPSLOCATED = EvUSERBEGIN + 135;
	/**
	 * Offsets here are not in declaration order: EvGPSLOCATED (+135 = 234) is listed before
	 * EvNOTIFYGPS (+131 = 230).
	 */
	public static final int EvNOTIFYGPS = EvUSERBEGIN + 131;
	public static final int EvREPORTGPS = EvUSERBEGIN + 133;

	// Channel Manager Event
	public static final int EvGETCHANNELS = EvUSERBEGIN + 201;
	/**
	 * Channel events use +201..+235, which is 300–334; EvGETMEMBERS (308) and EvPUBCHANNELUNFOCUS
	 * (322) are declared out of numeric order.
	 */
	public static final int EvSETDEFAULTCHANNEL = EvUSERBEGIN + 203;
	public static final int EvCHANNELADDED = EvUSERBEGIN + 205;
	public static final int EvCHANNELREMOVED = EvUSERBEGIN + 207;

	public static final int EvCHANNELMEMBER = EvUSERBEGIN + 211;
	public static final int EvGETMEMBERS = EvUSERBEGIN + 209;

	public static final int EvPUBCHANNELCREATE = EvUSERBEGIN + 213;
	public static final int EvPUBCHANNELDELETE = EvUSERBEGIN + 215;
	public static final int EvPUBCHANNELSEARCH = EvUSERBEGIN + 217;
	public static final int EvPUBCHANNELNAME = EvUSERBEGIN + 219;
	public static final int EvPUBCHANNELFOCUS = EvUSERBEGIN + 221;
	public static final int EvCHANNELNAMECHANGED = EvUSERBEGIN + 225;
	public static final int EvMEMBERADDED = EvUSERBEGIN + 227;
	public static final int EvMEMBERREMOVED = EvUSERBEGIN + 229;
	public static final int EvPUBCHANNELUNFOCUS = EvUSERBEGIN + 223;
	public static final int EvGETADVERCHANNELS = EvUSERBEGIN + 231;
	public static final int EvGETTLCHANNELNUM = EvUSERBEGIN + 233;
	public static final int EvGETTLCHPRESENCES = EvUSERBEGIN + 235;

	// conversaction Manager Event
	public static final int EvSYNCSESSION = EvUSERBEGIN + 251;
	/**
	 * Conversation events use +251..+283, which is 350–382, leaving 374–378 unassigned between
	 * EvDIALOGPRESDEL (372) and EvPRESENCESADD (380).
	 */
	public static final int EvCREATESESSION = EvUSERBEGIN + 253;
	public static final int EvSESSIONESTABLISHED = EvUSERBEGIN + 255;
	public static final int EvSESSIONBYE = EvUSERBEGIN + 257;
	public static final int EvSESSIONPRESENCE = EvUSERBEGIN + 259;
	public static final int EvCREATEDIALOG = EvUSERBEGIN + 261;
	public static final int EvINCOMMINGCALL = EvUSERBEGIN + 263;
	public static final int EvLEAVEDIALOG = EvUSERBEGIN + 265;
	public static final int EvRENEWDIALOG = EvUSERBEGIN + 267;
	public static final int EvDESTROYDIALOG = EvUSERBEGIN + 269;
	public static final int EvDIALOGPRESADD = EvUSERBEGIN + 271;
	public static final int EvDIALOGPRESDEL = EvUSERBEGIN + 273;
	public static final int EvPRESENCESADD = EvUSERBEGIN + 281;
	public static final int EvPRESENCESDEL = EvUSERBEGIN + 283;

	// Media And RTP
	public static final int EvINITDECPLAYER = EvUSERBEGIN + 401;
	/**
	 * Media, PTT and Bluetooth-status events take +401..+459, which is 500–558; for example
	 * EvPTTPRESSACT is 99 + 413 = 512.
	 */
	public static final int EvRTSTARTPLAY = EvUSERBEGIN + 403;
	public static final int EvRTPAUSEPLAY = EvUSERBEGIN + 405;
	public static final int EvRTSTOPPLAY = EvUSERBEGIN + 407;
	public static final int EvRECORDERMETER = EvUSERBEGIN + 409;
	public static final int EvPLAYERMETER = EvUSERBEGIN + 411;

	public static final int EvPTTPRESSACT = EvUSERBEGIN + 413;
	public static final int EvPTTRELEASEACT = EvUSERBEGIN + 415;
	public static final int EvPTTPRESSCONFIRM = EvUSERBEGIN + 417;
	public static final int EvPTTPRESSDENY = EvUSERBEGIN + 419;
	public static final int EvPTTPRESSDELAY = EvUSERBEGIN + 421;
	public static final int EvPTTONTIMEOUT = EvUSERBEGIN + 423;
	public static final int EvPTTOFFTIMEOUT = EvUSERBEGIN + 425;
	public static final int EvPTTSTATECHANGE = EvUSERBEGIN + 427;

	public static final int EvNEWSPEAKINGRECORDED = EvUSERBEGIN + 429;
	public static final int EvSETAUDIOMODE = EvUSERBEGIN + 431;
	public static final int EvISPHONEBUSY = EvUSERBEGIN + 433;
	public static final int EvEARPHONEPLUGIN = EvUSERBEGIN + 435;

	public static final int EvNEWSPEAKINGCATCHED = EvUSERBEGIN + 441;
	public static final int EvSPEECHCUTTED = EvUSERBEGIN + 437;
	public static final int EvPLAYLASTSPEAKING = EvUSERBEGIN + 443;
	public static final int EvPLAYLASTSTARTED = EvUSERBEGIN + 445;
	public static final int EvPLAYLASTENDED = EvUSERBEGIN + 447;
	public static final int EvGAIASTATUS = EvUSERBEGIN + 451;
	/**
	 * EvBLESTATUS (548) falls numerically between EvPLAYLASTENDED (546) and EvGAIASTATUS (550),
	 * although it is declared after both.
	 */
	public static final int EvBLESTATUS = EvUSERBEGIN + 449;

	public static final int EvACLCONNECTIVITY = EvUSERBEGIN + 453;
	public static final int EvBLTMODULEID = EvUSERBEGIN + 459;
	public static final int EvBLTBATTERYLEVEL = EvUSERBEGIN + 457;
	public static final int EvHFPCONNECTED = EvUSERBEGIN + 455;

	// Quality
	public static final int EvTALKREQUESTQUEUED = EvUSERBEGIN + 301;
	/**
	 * Talk-queue and RTP/RTCP quality events use +301..+329, which is 400–428, between the
	 * conversation and media bands.
	 */
	public static final int EvTALKLISTEN = EvUSERBEGIN + 305;
	public static final int EvTALKREQUESTQUIT = EvUSERBEGIN + 303;

	/**
	 * 99 + 307 = 406.
	 */
	public static final int Ev73 = EvUSERBEGIN + 307;

	public static final int EvRTCPSR = EvUSERBEGIN + 309;
	public static final int EvRTCPRR = EvUSERBEGIN + 311;
	public static final int EvMEDIASERVEROK = EvUSERBEGIN + 313;
	public static final int EvUPSTREAMNORR = EvUSERBEGIN + 315;
	public static final int EvMEDIASENDERTOBUSY = EvUSERBEGIN + 317;
	public static final int EvRTCPBYE = EvUSERBEGIN + 319;
	public static final int EvRECEIVEREPORT = EvUSERBEGIN + 321;
	public static final int EvMEDIAADDRGOT = EvUSERBEGIN + 323;
	public static final int EvMEDIAPORTADDR = EvUSERBEGIN + 325;
	public static final int EvRESTARTSDES = EvUSERBEGIN + 327;
	public static final int EvERRORSDES = EvUSERBEGIN + 329;
	
	/**
	 * This last group takes +471..+477, which is 570–576, the highest EvUSERBEGIN-based codes.
	 */
	public static final int EvAUXHWREPORT = EvUSERBEGIN + 471;
	public static final int EvAUXHWINSTALL = EvUSERBEGIN + 473;
	public static final int EvTLPTTDEACTIVED = EvUSERBEGIN + 475;
	public static final int EvTLPTTWORKING = EvUSERBEGIN + 477;
	

	/**
	 * 99 + 50 = 149; being odd, it equals none of the even EvUSERBEGIN-based codes.
	 */
	public final static int EvUSEREND = EvUSERBEGIN + 50;

	
	/**
	 * 2000 sits below the UI band, whose codes start at EvUI * 110 = 2200.
	 */
	public static final int EvMSGCONNECT = 2000;
	/**
	 * Interface fields are implicitly public static final; each UI code is EvUI * 110 (2200) plus
	 * an even offset, giving 2200–2210 for session events and 2220–2234 for access and auth
	 * events.
	 */
	public interface UI {
		public static final int UEvSESSIONCALL = Event.EvUI * 110 + 0;
		public static final int UEvSESSIONBYE = Event.EvUI * 110 + 2;
		public static final int UEvSESSIONON = Event.EvUI * 110 + 4;
		public static final int UEvSESSIONOFF = Event.EvUI * 110 + 6;
		public static final int UEvSESSIONSYNC = Event.EvUI * 110 + 8;
		public static final int UEvSESSIONEXIT = Event.EvUI * 110 + 10;

		// Access Panel related UI events
		public static final int UEvLOGIN = Event.EvUI * 110 + 20;
		public static final int UEvLOGOUT = Event.EvUI * 110 + 22;
		public static final int UEvREGISTER = Event.EvUI * 110 + 24;
		public static final int UEvPRELOGIN = Event.EvUI * 110 + 26;

		public static final int UEvAUTHPASSREQ = Event.EvUI * 110 + 28;
		public static final int UEvAUTHPASSCMD = Event.EvUI * 110 + 30;
		public static final int UEvASKUNBIND = Event.EvUI * 110 + 32;
		public static final int UEvREJECTCALL = Event.EvUI * 110 + 34;

	}
}
