/*
 * Wraps the client REST endpoints as static calls: each method fills a parameter map, joins a
 * fixed path onto baseUrl, and hands the request with the caller's IHttpCallBack to the shared
 * NewYRequest instance. The callback's BaseBean type parameter names the payload each endpoint is
 * expected to return, and results reach the caller only through it. Requests take one of three
 * shapes: a POST whose body is the map serialised to JSON by Gson, a GET that passes the map to
 * NewYRequest.get, or a multipart postFile that sends a file list with the map. Beyond baseUrl the
 * class keeps no state, so calls are independent of each other.
 */
package com.evnelix.api;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.google.gson.Gson;
import com.evnelix.api.net.IHttpCallBack;
import com.evnelix.api.net.NewYRequest;
import com.evnelix.api.net.bean.AccountBean;
import com.evnelix.api.net.bean.BaseBean;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.ComplaintBean;
import com.evnelix.api.net.bean.ComplaintTypesBeam;
import com.evnelix.api.net.bean.GetMyComplaintsBean;
import com.evnelix.api.net.bean.UploadAvatarBean;
import com.evnelix.api.net.bean.UploadComplaintAttachBean;
import com.evnelix.api.net.bean.UserBean;
import com.evnelix.api.net.bean.VersionBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpApi {


    /**
     * Read once from the api.base.url system property when the class loads, falling back to the
     * built-in host; every path below is appended to it with no separator, so paths keep their
     * leading slash.
     */
    private static String baseUrl = System.getProperty("api.base.url", "https://api.service.example");

    /**
     * 登录
     */
    private static final String login = "/api/client/login";

    /**
     * 用户注册
     */
    private static final String Register = "/api/client/Register";

    /**
     * 用户注销
     */
    private static final String logout = "/api/client/logout";


    /**
     * 发送短信
     */
    private static final String sendSms = "/api/client/sendSms";


    /**
     * 重置密码
     */
    private static final String resetPassword = "/api/client/resetPassword";


    /**
     * 修改密码
     */
    private static final String changepassword = "/api/client/changepassword";


    /**
     * 获取个人信息
     */
    private static final String userProfile = "/api/client/getprofile";

    /**
     * 更改个人信息
     */
    private static final String updateProfile = "/api/client/updateProfile";


    /**
     * 获取信道
     */
    private static final String getChannels = "/api/client/getChannels";


    /**
     * 创建信道
     */
    private static final String createChannel = "/api/client/createChannel";


    /**
     * 更换信道名
     */
    private static final String updateChannelName = "/api/client/updateChannelName";


    /**
     * 更换信道密码
     */
    private static final String updateChannelPassword = "/api/client/updateChannelPassword";


    /**
     * 加入信道
     */
    private static final String joinChannel = "/api/client/joinChannel";


    /**
     * 获取信道成员
     */
    private static final String getChannelMembers = "/api/client/getChannelMembers";


    /**
     * 从信道删除成员
     */
    private static final String delChannelMembers = "/api/client/delChannelMembers";


    /**
     * 退出信道
     */
    private static final String quitChannel = "/api/client/quitChannel";


    /**
     * 删除信道
     */
    private static final String delChannel = "/api/client/delChannel";


    /**
     * 绑定唯一标识
     */
    private static final String bindSn = "/api/client/bindSn";


    /**
     * 解绑唯一标识
     */
    private static final String unBindSn = "/api/client/unBindSn";


    /**
     * 删除账号
     */
    private static final String delAccount = "/api/client/delAccount";


    /**
     * 获取当前最新版本
     */
    private static final String getLatestVersion = "/api/client/getLatestVersion";


    /**
     * 删除TL账号
     */
    private static final String delTlAccount = "/api/client/delTlAccount";


    /**
     * 获取当前账号下TL账号信息列表
     */
    private static final String getTlAccounts = "/api/client/getTlAccounts";


    /**
     * 上传头像
     */
    private static final String uploadAvatar = "/api/client/uploadAvatar";


    /**
     * 上传日志
     */
    private static final String appLog = "/api/client/appLog";



    /**
     * Path for setting one named attribute of a TL account; updateAccountAttr sends the account,
     * the attribute name and its value.
     */
    private static final String updateAccountAttr = "/api/client/updateAccountAttr";


    /**
     * 获取投诉类型
     */
    private static final String getComplaintTypes = "/api/client/getComplaintTypes";


    /**
     * 上传投诉附件
     */
    private static final String uploadComplaintAttach = "/api/client/uploadComplaintAttach";

    /**
     * 提交投诉
     */
    private static final String submitComplaint = "/api/client/submitComplaint";

    /**
     * 获取我的投诉
     */
    private static final String GetMyComplaints = "/api/client/GetMyComplaints";

    /**
     * 获取我的投诉详情
     */
    private static final String GetComplaint = "/api/client/GetComplaint";


    /**
     * 获取信道密码
     */
    private static final String getChannelPassword = "/api/client/getChannelPassword";

    /**
     * Posts phone, password and app as one JSON object; the key order follows the HashMap and is
     * not fixed.
     */
    protected static void login(String phone, String password, String app, IHttpCallBack<BaseBean<UserBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("app", app);
        NewYRequest.getInstance().post(baseUrl + login, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * The map is typed Map<String, Object>, but all five values are strings, so the JSON body
     * matches a String map.
     */
    protected static void register(String phone, String password, String avatar, String nickName, String smsCode, IHttpCallBack<BaseBean<UserBean>> iHttpCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("avatar", avatar);
        params.put("nickName", nickName);
        params.put("smsCode", smsCode);
        NewYRequest.getInstance().post(baseUrl + Register, new Gson().toJson(params), iHttpCallBack);
    }


    /**
     * Sends a GET with an empty parameter map; nothing about the user is added here.
     */
    protected static void logout(IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        NewYRequest.getInstance().get(baseUrl + logout, params, iHttpCallBack);
    }

    /**
     * The int type is turned into text before it goes in the map, so type 2 is sent as "type":"2",
     * a JSON string rather than a number.
     */
    protected static void sendSMS(String phone, int type, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", String.valueOf(type));
        NewYRequest.getInstance().post(baseUrl + sendSms, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Carries the SMS code with the new password in one JSON body, along with the phone.
     */
    protected static void resetPassword(String phone, String smsCode, String password, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smsCode", smsCode);
        params.put("password", password);
        NewYRequest.getInstance().post(baseUrl + resetPassword, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Only the old and new passwords are sent; no account field is added here.
     */
    protected static void changePassword(String oldPassword, String newPassword, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        NewYRequest.getInstance().post(baseUrl + changepassword, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * GET with no parameters; the result is parsed as a UserBean.
     */
    protected static void getUserProfile(IHttpCallBack<BaseBean<UserBean>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        NewYRequest.getInstance().get(baseUrl + userProfile, params, iHttpCallBack);
    }

    /**
     * All three keys are always put in the body, so a caller changing one field still passes the
     * other two as it wants them sent.
     */
    protected static void updateProfile(String password, String avatar, String nickName, IHttpCallBack<BaseBean<UserBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("avatar", avatar);
        params.put("nickName", nickName);
        NewYRequest.getInstance().post(baseUrl + updateProfile, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * The key here is lower-case tlaccount, while delTlAccount and updateAccountAttr use
     * tlAccount; each endpoint's spelling must be kept as is.
     */
    protected static void getChannels(String tlaccount, IHttpCallBack<BaseBean<List<Channel>>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tlaccount", tlaccount);
        NewYRequest.getInstance().get(baseUrl + getChannels, params, iHttpCallBack);
    }

    /**
     * Creates a channel under account with the given name; the reply is read as a ChannelPwdBean.
     */
    protected static void createChannel(String account, String name, IHttpCallBack<BaseBean<ChannelPwdBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("name", name);
        NewYRequest.getInstance().post(baseUrl + createChannel, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Identifies the channel by account plus cid and sends only the new name.
     */
    protected static void updateChannelName(String account, String cid, String newName, IHttpCallBack<BaseBean<ChannelPwdBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        params.put("newName", newName);
        NewYRequest.getInstance().post(baseUrl + updateChannelName, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Takes no password argument; the body holds just account and cid, and the reply is read as a
     * ChannelPwdBean.
     */
    protected static void updateChannelPassword(String account, String cid, IHttpCallBack<BaseBean<ChannelPwdBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        NewYRequest.getInstance().post(baseUrl + updateChannelPassword, new Gson().toJson(params), iHttpCallBack);
    }


    /**
     * Joins by account and channel password, without a cid; the joined Channel comes back in the
     * callback.
     */
    protected static void joinChannel(String account, String password, IHttpCallBack<BaseBean<Channel>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        NewYRequest.getInstance().post(baseUrl + joinChannel, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * GET keyed by account and cid, returning the members as a list of Contact.
     */
    protected static void getChannelMembers(String account, String cid, IHttpCallBack<BaseBean<List<Contact>>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        NewYRequest.getInstance().get(baseUrl + getChannelMembers, params, iHttpCallBack);
    }

    /**
     * Uses an Object map so Gson writes uids as a JSON array: uids {"a", "b"} becomes
     * "uids":["a","b"].
     */
    protected static void delChannelMembers(String account, String cid, String[] uids, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        params.put("uids", uids);
        NewYRequest.getInstance().post(baseUrl + delChannelMembers, new Gson().toJson(params), iHttpCallBack);
    }


    /**
     * Sends account and cid as a JSON body, the same shape as delChannel.
     */
    protected static void quitChannel(String account, String cid, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        NewYRequest.getInstance().post(baseUrl + quitChannel, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Same body as quitChannel, posted to the delete path instead.
     */
    protected static void delChannel(String account, String cid, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("cid", cid);
        NewYRequest.getInstance().post(baseUrl + delChannel, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Posts the sn alone; the reply is read as an AccountBean.
     */
    protected static void bindSn(String sn, IHttpCallBack<BaseBean<AccountBean>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        NewYRequest.getInstance().post(baseUrl + bindSn, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Same body as bindSn, but the reply carries only a string.
     */
    protected static void unBindSn(String sn, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        NewYRequest.getInstance().post(baseUrl + unBindSn, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * Unlike the other POSTs, hands the empty map itself to NewYRequest.post rather than a Gson
     * JSON string, so the body is encoded by that overload.
     */
    protected static void delAccount(IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        NewYRequest.getInstance().post(baseUrl + delAccount, params, iHttpCallBack);
    }

    /**
     * GET keyed by app; the reply is a list of VersionBean entries rather than a single one.
     */
    protected static void getLatestVersion(String app, IHttpCallBack<BaseBean<List<VersionBean>>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("app", app);
        NewYRequest.getInstance().get(baseUrl + getLatestVersion, params, iHttpCallBack);
    }

    /**
     * Sends the account under the camel-case key tlAccount.
     */
    protected static void delTlAccount(String tlAccount, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("tlAccount", tlAccount);
        NewYRequest.getInstance().post(baseUrl + delTlAccount, new Gson().toJson(params), iHttpCallBack);
    }

    /**
     * GET with no parameters, returning a list of AccountBean.
     */
    protected static void getTlAccounts(IHttpCallBack<BaseBean<List<AccountBean>>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        NewYRequest.getInstance().get(baseUrl + getTlAccounts, params, iHttpCallBack);
    }

    /**
     * Multipart upload of one file with no text fields, using the postFile overload that takes no
     * field name.
     */
    protected static void uploadAvatar(File avatar, IHttpCallBack<BaseBean<UploadAvatarBean>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        List<File> files = new ArrayList<>();
        files.add(avatar);
        NewYRequest.getInstance().postFile(baseUrl + uploadAvatar, params, files, iHttpCallBack);
    }


    /**
     * The five text fields use capitalised keys, and the file goes under the field name Log
     * through the postFile overload that takes a name.
     */
    protected static void appLog(String Account, String App, String AppType, String AppVer, String SdkVer, File Log, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Account", Account);
        params.put("App", App);
        params.put("AppType", AppType);
        params.put("AppVer", AppVer);
        params.put("SdkVer", SdkVer);
        List<File> files = new ArrayList<>();
        files.add(Log);
        NewYRequest.getInstance().postFile(baseUrl + appLog, params, files, "Log", iHttpCallBack);
    }

    /**
     * One attribute per call: attr names it and value carries its new text, both as strings.
     */
    protected static void updateAccountAttr(String tlAccount, String attr, String value, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, String> params = new HashMap<>();
        params.put("tlAccount", tlAccount);
        params.put("attr", attr);
        params.put("value", value);
        NewYRequest.getInstance().post(baseUrl + updateAccountAttr, new Gson().toJson(params), iHttpCallBack);
    }


    /**
     * GET with no parameters, returning a list of complaint types.
     */
    protected static void getComplaintTypes(IHttpCallBack<BaseBean<List<ComplaintTypesBeam>>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        NewYRequest.getInstance().get(baseUrl + getComplaintTypes, params, iHttpCallBack);
    }


    /**
     * Same single-file multipart shape as uploadAvatar; the reply is read as an
     * UploadComplaintAttachBean.
     */
    protected static void uploadComplaintAttach(File Attach, IHttpCallBack<BaseBean<UploadComplaintAttachBean>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        List<File> files = new ArrayList<>();
        files.add(Attach);
        NewYRequest.getInstance().postFile(baseUrl + uploadComplaintAttach, params, files, iHttpCallBack);
    }


    /**
     * An Object map again, so complaintTypes and attachIds go out as JSON arrays while the other
     * fields, including occuredBegin and occuredEnd, are sent as the strings passed in.
     */
    protected static void submitComplaint(String channelId, String channelName, String[] complaintTypes,
                                          String sn, String submitterAccount, String[] attachIds, String description,
                                          String occuredBegin, String occuredEnd, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelId", channelId);
        params.put("channelName", channelName);
        params.put("complaintTypes", complaintTypes);
        params.put("sn", sn);
        params.put("submitterAccount", submitterAccount);
        params.put("attachIds", attachIds);
        params.put("description", description);
        params.put("occuredBegin", occuredBegin);
        params.put("occuredEnd", occuredEnd);
        NewYRequest.getInstance().post(baseUrl + submitComplaint, new Gson().toJson(params), iHttpCallBack);
    }


    /**
     * Paging values are taken as strings and passed to the GET unchanged, next to tlaccount.
     */
    protected static void GetMyComplaints(String page, String size, String tlaccount, IHttpCallBack<BaseBean<GetMyComplaintsBean>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("size", size);
        params.put("tlaccount", tlaccount);
        NewYRequest.getInstance().get(baseUrl + GetMyComplaints, params, iHttpCallBack);
    }


    /**
     * Same paging keys as GetMyComplaints, plus the complaint id.
     */
    protected static void GetComplaint(String id, String page, String size, String tlaccount, IHttpCallBack<BaseBean<ComplaintBean>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("page", page);
        params.put("size", size);
        params.put("tlaccount", tlaccount);
        NewYRequest.getInstance().get(baseUrl + GetComplaint, params, iHttpCallBack);
    }


    protected static void getChannelPassword(String tlaccount, String cid, int ts, IHttpCallBack<BaseBean<String>> iHttpCallBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tlaccount", tlaccount);
        params.put("cid", cid);
        // The int is concatenated onto an empty string, so ts 42 is sent as "42".
        params.put("ts", ""+ts);
        NewYRequest.getInstance().get(baseUrl + getChannelPassword, params, iHttpCallBack);
    }
}
