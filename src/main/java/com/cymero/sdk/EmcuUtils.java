/*
 * Builds and parses the hex-text strings of an AT+POC command channel. The packing methods join
 * the AT+POC= prefix, a two-digit command code, usually a four-digit count field, and then
 * fixed-width hex fields or hex-encoded text. The parsing methods turn hex fields back into ints
 * or text, and return -1, 0 or an empty string on malformed hex instead of throwing. All hex
 * output is lowercase and zero-padded because it all goes through Integer2HexString. A few methods
 * build plain semicolon-separated management strings instead.
 */
package com.cymero.sdk;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EmcuUtils {
    /**
     * Prefix of every command built by the packPoc* methods and packReqKeyCmd; packTtsCmd and
     * packUserPass write the same text literally.
     */
    private static final String AtcHeader = "AT+POC=";

    /**
     * Left-pads the lowercase hex of val with zeros to length digits but never truncates: (26, 4)
     * gives "001a" and (0x1234, 2) stays "1234". A negative val yields all eight two's-complement
     * digits, so -1 gives "ffffffff".
     */
    static String Integer2HexString(int val, int length) {
        StringBuilder sb = new StringBuilder();
        String hexStr = Integer.toHexString(val);
        for (int i = 0; i < length - hexStr.length(); i++) {
            sb.append('0');
        }
        sb.append(hexStr);
        return sb.toString();
    }

    /**
     * Hex-encodes the bytes of s in the platform default charset, two digits per byte, so "AB"
     * gives "4142".
     */
    static String String2HexString(String s) {
        StringBuilder sb = new StringBuilder();
        byte[] strBytes = s.getBytes();
        for (byte strByte : strBytes) {
            sb.append(Integer2HexString(strByte & 0xff, 2));
        }
        return sb.toString();
    }

    /**
     * The & 0xff stops negative bytes from sign-extending, so byte -23 becomes "e9" rather than
     * "ffffffe9".
     */
    static String Utf2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer2HexString(data[i] & 0xff, 2));
        }
        return sb.toString();
    }

    /**
     * Handles only two fixed shapes. An eight-digit value starting with ffffff is read as a
     * negative number from its last byte, so "fffffffe" gives 0xfe - 256 = -2. A value starting
     * with seven zeros is parsed from its eighth character on. Any other input, or a parse
     * failure, gives 0.
     */
    static int getSint32(String payload) {
        int result = 0;
        if (payload.startsWith("ffffff") && payload.length() == 8) {
            try {
                result = Integer.parseInt(payload.substring(6), 16) - 256;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }
        if (payload.startsWith("0000000")) {
            try {
                result = Integer.parseInt(payload.substring(7));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }
        return result;
    }

    /**
     * Reads 4-digit groups as little-endian 16-bit units. "4100" gives 'A', and "2d4e" is swapped
     * to bytes 4e 2d and decoded as UTF-16BE. A group whose high byte is 00 is decoded as a single
     * Latin-1 byte, so "e900" gives 'é'. Trailing 1 to 3 digits are dropped, and bad hex becomes
     * byte 0.
     */
    static String getUcd16(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        byte[] input1 = new byte[1];
        byte[] input2 = new byte[2];
        StringBuilder result = new StringBuilder();
        int a = 0;
        while (a < input.length() - 3) {
            if (input.substring(a + 2, a + 4).equals("00")) {
                int n = 0;
                try {
                    n = Integer.parseInt(input.substring(a, a + 2), 16);
                } catch (Throwable tx) {
                }
                input1[0] = (byte) (n & 0xff);
                result.append(new String(input1, Charset.forName("ISO-8859-1")));
                a += 4;
            } else {
                int m = 0;
                try {
                    m = Integer.parseInt(input.substring(a + 2, a + 4), 16);
                } catch (Throwable tx) {
                }
                input2[0] = (byte) (m & 0xff);
                int n = 0;
                try {
                    n = Integer.parseInt(input.substring(a, a + 2), 16);
                } catch (Throwable tx) {
                }
                input2[1] = (byte) (n & 0xff);
                result.append(new String(input2, 0, 2, Charset.forName("UTF_16BE")));
                a += 4;
            }
        }
        return result.toString();
    }

    /**
     * Parses at most the first four hex digits, so "12ab99" gives 0x12ab = 4779. Null, empty or
     * non-hex input makes parseInt or length() throw, which gives -1.
     */
    static int getUint16(String payload) {
        int rt = -1;
        try {
            rt = Integer.parseInt(payload.length() > 4 ? payload.toUpperCase().substring(0, 4) : payload.toUpperCase(), 16);
        } catch (Throwable ex) {
        }
        return rt;
    }

    /**
     * Same as getUint16 but over eight digits. Because the result is an int, eight digits above
     * 7fffffff make parseInt throw, and these also give -1.
     */
    static int getUint32(String payload) {
        int rt = -1;
        try {
            rt = Integer.parseInt(payload.length() > 8 ? payload.toUpperCase().substring(0, 8) : payload.toUpperCase(), 16);
        } catch (Throwable ex) {
        }
        return rt;
    }

    /**
     * Two-digit variant, so "ff01" gives 255.
     */
    static int getUint8(String payload) {
        int rt = -1;
        try {
            rt = Integer.parseInt(payload.length() > 2 ? payload.toUpperCase().substring(0, 2) : payload.toUpperCase(), 16);
        } catch (Throwable ex) {
        }
        return rt;
    }

    public static String ipBytes2Str(byte[] bytes) {
        String ret = null;
        String ip_str = new String(bytes);
        String regEx = "[^0-9.]";
        try {
            Pattern pat = Pattern.compile(regEx);
            Matcher mat = pat.matcher(ip_str);
            ret = mat.replaceAll("").trim();
        } catch (PatternSyntaxException ex) {
        }
        return ret;
    }

    /**
     * Management strings have four semicolon-separated fields; channel 5 gives
     * "__management__;user;call_ai_agent;5".
     */
    public static String packOAM_CallAI(int channelId) {
        return "__management__;user;call_ai_agent;" + Integer.toString(channelId);
    }

    public static String packOAM_DismissAI(int channelId) {
        return "__management__;user;dismiss_ai_agent;" + Integer.toString(channelId);
    }

    public static String packOAM_QueryOwner(int channelId) {
        return "__management__;channel;query_owner;" + Integer.toString(channelId);
    }

    /**
     * Without msg, size is a two-digit field; with msg it widens to eight digits and the message
     * bytes follow as hex. size is written as given rather than taken from msg. For example, gid
     * 0x14, size 3 and "abc" give "AT+POC=14000000000003616263".
     */
    static String packPocCmd(int gid, int size, String msg) {
        String formatData = "";
        if (msg == null) {
            formatData = AtcHeader + Integer2HexString(gid & 0xff, 2) + Integer2HexString(0, 4) + Integer2HexString(size, 2);
        } else {
            formatData = AtcHeader + Integer2HexString(gid & 0xff, 2) + Integer2HexString(0, 4) + Integer2HexString(size, 8) + Utf2HexString(msg.getBytes());
        }
        return formatData;
    }

    /**
     * A bare command, so cmd 13 gives "AT+POC=0d0000"; the & 0xff keeps the code to two digits
     * even for negative values.
     */
    static String packPocCmdSimple(int cmd) {
        return AtcHeader + Integer2HexString(cmd & 0xff, 2) + Integer2HexString(0, 4);
    }

    /**
     * val is not masked, so a val above 0xff gives more than two digits.
     */
    static String packPocCmdSimple1(int cmd, int val) {
        return AtcHeader + Integer2HexString(cmd & 0xff, 2) + Integer2HexString(0, 4) + Integer2HexString(val, 2);
    }

    /**
     * id fills an eight-digit field, and a negative id appears in two's complement, so -1 gives
     * "ffffffff".
     */
    static String packPocCmdWithID(int cmd, int id) {
        return AtcHeader + Integer2HexString(cmd & 0xff, 2) + Integer2HexString(0, 4) + Integer2HexString(id, 8);
    }

    static String packPocCmdWithIDs(int cmd, List<Integer> ids) {
        // The four-digit field holds the id count minus one, and each id follows as eight digits.
        // For example, cmd 0x1a with ids [1, 2] gives "AT+POC=1a00010000000100000002".
        StringBuilder sb = new StringBuilder(AtcHeader + Integer2HexString(cmd & 0xff, 2) + Integer2HexString(ids.size() - 1, 4));
        for (int i = 0; i < ids.size(); i++) {
            sb.append(Integer2HexString(ids.get(i), 8));
        }
        return sb.toString();
    }

    /**
     * There is no four-digit field here. The text "[]" is prefixed to param before hex encoding,
     * so cmd 0x50 with "x" gives "AT+POC=505b5d78". A null param is encoded as the text "[]null".
     */
    static String packPocCmdWithStringParam(int cmd, String param) {
        String args = "[]" + param;
        return AtcHeader + Integer2HexString(cmd & 0xff, 2) + Utf2HexString(args.getBytes());
    }

    /**
     * EReqKey is 16, so type 2 gives "AT+POC=10000002".
     */
    static String packReqKeyCmd(int type) {
        return AtcHeader + Integer2HexString(MsgCode.EReqKey, 2) + Integer2HexString(0, 4) + Integer2HexString(type & 0xff, 2);
    }

    /**
     * Returns src unchanged when it is null or empty, or when the indices are out of range, so
     * ("abc", 1, 5) gives "abc".
     */
    static String safeSubString(String src, int s, int e) {
        String ret = src;
        if (TextUtils.isEmpty(src)) {
            return ret;
        }
        try {
            ret = src.substring(s, e);
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * One-index form with the same fallback, so ("abc", 4) gives "abc".
     */
    static String safeSubString(String src, int s) {
        String ret = src;
        if (TextUtils.isEmpty(src)) {
            return ret;
        }
        try {
            ret = src.substring(s);
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * isX5 only selects the 1 or 0 flag. The message bytes go hex-encoded inside double quotes, so
     * "hi" gives AT+POC=TTS:1,"6869".
     */
    static String packTtsCmd(boolean isX5, String msg) {
        String formatData;
        if (isX5) {
            formatData = "AT+POC=TTS:1,\"" + Utf2HexString(msg.getBytes()) + "\"";
        } else {
            formatData = "AT+POC=TTS:0,\"" + Utf2HexString(msg.getBytes()) + "\"";
        }
        return formatData;
    }

    /**
     * 010000 is command 01 with a zero four-digit field, the same text packPocCmdSimple(1) builds.
     * The ip, id and pwd pairs are joined with ';' and hex-encoded as one string.
     */
    static String packUserPass(String ip, String userID, String password) {
        String param = "ip=" + ip + ";id=" + userID + ";pwd=" + password;
        return "AT+POC=010000" + Utf2HexString(param.getBytes());
    }
}
