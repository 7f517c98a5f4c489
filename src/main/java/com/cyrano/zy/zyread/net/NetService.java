/*
 * Runs every server call the reader app makes as a one-shot background task. Each public request
 * method fills a Param, serializes it with Gson into a single "param" form field, picks a URL and
 * an optional cache key, and starts a NetTask. NetTask answers a non-null key from CacheService
 * when a stored entry exists; otherwise it fetches through HttpConManager if a connection is up.
 * Back on the UI thread, NetTask either reports an error through ErrorMessage, whose MessageToast
 * observer shows it, or hands the JSON to the caller's callback. A cached hit marked for refresh
 * also starts a CacheThread, whose result returns through a Handler, so such callbacks can fire
 * twice; the payment-token call instead builds a signed URL and uses ZfbNetTask, which returns raw
 * text.
 */
package com.cyrano.zy.zyread.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.zy.zyread.db.CacheService;
import com.cyrano.zy.zyread.model.Param;
import com.cyrano.zy.zyread.model.ZfbBean;
import com.cyrano.zy.zyread.utils.ErrorMessage;
import com.cyrano.zy.zyread.utils.GlobalUtil;
import com.cyrano.zy.zyread.utils.MessageToast;
import com.cyrano.zy.zyread.zfbwap.ParameterUtil;
import com.cyrano.zy.zyread.zfbwap.Rsa;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetService {

	/**
	 * Shared by every task started from this instance; setting a message on it notifies the
	 * MessageToast observer registered in the constructor, which is how offline and server errors
	 * reach the user.
	 */
	private ErrorMessage errorMsg;
	private MessageToast messageToast;
	/**
	 * Read later from background work and from onPostExecute; the inner task classes hold a
	 * reference to this NetService, so this context stays reachable until they finish.
	 */
	private Context context;
	
	
	Toast toast;
	/**
	 * The observer is registered once per instance, so all tasks created through this object
	 * report their errors through the same MessageToast.
	 */
	public NetService(Context activity) {
		this.context=activity;
		errorMsg = new ErrorMessage();
		messageToast = new MessageToast(activity);
		// 加入监听器
		errorMsg.addObserver(messageToast);
	}

	/**
	 * 获取收藏的文章类表
	 * */
	public void getCollectArticle(String user_id, CallBackInterface callBack) {
		// Every request method follows this shape: build a Param, serialize it once for the form
		// field and once for the cache key, and start a new NetTask with a refresh flag and the
		// caller's callback.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		param.setFavorite_type("3");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.item.article.favorite.list";
		// The key is the URL followed by the param JSON, so two calls with the same user id map to
		// the same CacheService entry, while a different user id gives a different key.
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		// The third argument 1 lets a reply served from the cache be refreshed in the background
		// after it has been shown.
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}
	
	/**
	 * 检测该用户是否第一次登陆
	 * 
	 * @param user_id
	 */
	public void checkIsFree(String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.user.frist.login";
		// Because a key is set, a repeat call with the same user id is answered from CacheService
		// when an entry exists; the server is then contacted only through the background refresh.
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
		
		
	}
	
	
	/**
	 * 获取收藏的杂志列表
	 * */
	public void getCollectMagazine(String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		param.setFavorite_type("2");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.item.favorite.list";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取已读文章列表
	 * */
	public void getReadedArticle(String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		param.setRecentlyread_type("1");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// The read list is cached per user id just like the favourite lists, so a change made
		// elsewhere shows up only after the background refresh delivers its second callback.
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.item.readlog.list";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		// 加缓存功能
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取杂志订阅列表
	 * */
	public void getSubScribeMagazine(String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		param.setSubcribe_type("1");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.subcribe.list";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 搜索指定杂志
	 * 
	 * @param magazinename
	 * */
	public void searchMagazine(String magazinename, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setKeywords(magazinename);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=search.magazine.by.article";
		// A null key skips the cache entirely: every search goes to the network, and the refresh
		// flag passed below has no effect.
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();

	}

	/**
	 * 获取分类列表
	 * */
	public void getCategory(CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		// The count is fixed, so the key is identical on every call and one cache entry serves all
		// of them.
		param.setNum("10");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.article.class";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 根据分类获取杂志列表
	 * */
	public void getMagazineByCategoryId(String categoryId, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setClass_id(categoryId);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.class.magazine.item.list";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取热门杂志推荐
	 * */
	public void getTopics(String userid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(userid);
		param.setNum("10");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.index.magazine.info";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取免费杂志
	 * 
	 * @param callBack
	 */
	public void getFree(CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setNum("10");
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.free.index.magazine.info";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取广告
	 * 
	 * @param callBack
	 */
	public void getAd(CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		// No field is set, so the key depends only on the URL and the Param defaults, and all
		// calls share one cache entry.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.article.ad";
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 通过id获取杂志
	 * 
	 * @param magazineid
	 * @param callBack
	 */
	public void getMagazineSubject(int magazineid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.info";
		// Concatenating with "" turns the int into its decimal string, for example 42 becomes
		// "42", before it goes into the JSON.
		param.setItem_id(magazineid+"");
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();

	}

	/**
	 * 通过id获取文章列表
	 * 
	 * @param magazineid
	 * @param user_id
	 * @param callBack
	 */
	public synchronized void getArticlesOfMagazine(int magazineid, String user_id, CallBackInterface callBack) {
		// The synchronized modifier only guards building and starting the task on this instance;
		// the request itself runs later on the AsyncTask worker, so concurrent calls still overlap
		// on the network.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.article.list";
		param.setItem_id(magazineid+"");
		param.setUser_id(user_id);

		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();

	}

	/**
	 * 往期杂志
	 * 
	 * @param catalogid
	 * @param callBack
	 */
	public void getPassMagazine(String catalogid, String catid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.history.magazine.list";
		// Only catalogid reaches the request, under the magazine_id field, and the key is built
		// from it alone.
		param.setMagazine_id(catalogid);

		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();
	}

	/**
	 * 用户登陆
	 * 
	 * @param username
	 * @param password
	 */
	public void userLogin(String username, String password, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();

		// The password is never sent as typed: GlobalUtil.getMD5 produces bytes that are
		// Base64-encoded, and the newline that Base64.DEFAULT appends is stripped so the value
		// stays on one line; a 16-byte digest, for example, becomes 24 characters plus a newline,
		// and only the 24 characters are kept.
		String pad = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");

		param.setPassword(pad);
		param.setUser_name(username);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=login.user";
		// Login, register, password and account calls use a null key, so their replies are never
		// written to CacheService and every call reaches the server.
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 用户注册
	 * 
	 * @param username
	 * @param password
	 * @param email
	 */
	public void userRegister(String username, String password, String email, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Param param = new Param();

		String pad = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");

		param.setPassword(pad);
		param.setUser_name(username);
		param.setEmail(email);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=register.user";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();

	}

	/**
	 * 修改密码
	 * 
	 * @param username
	 * @param oldpassword
	 * @param newpassword
	 */
	public void updatePassword(String username, String oldpassword, String newpassword, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();

		// Old and new passwords go through the same digest-and-Base64 steps, so the server
		// receives both in the form produced for login.
		String pad = Base64.encodeToString(GlobalUtil.getMD5(oldpassword), Base64.DEFAULT).replace("\n", "");
		String newPad = Base64.encodeToString(GlobalUtil.getMD5(newpassword), Base64.DEFAULT).replace("\n", "");

		param.setPassword(pad);
		param.setUser_name(username);
		param.setNew_pad(newPad);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=editpwd.user";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 修改手机号
	 * 
	 * @param phone
	 */
	public void updatePhone(String userid, String password, String phone, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();

		// The phone change carries the encoded password alongside the user id and the new number.
		String pad = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");
		param.setPassword(pad);
		param.setUser_id(userid);
		param.setMobile(phone);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?mobilepayInterface.php&act=is.bind";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 充值方式选择
	 * 
	 * @param callBack
	 */
	public void getPayCashType(CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=choose.pay.cash.type";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取手机直接支付充值列表
	 * 
	 * @param type
	 * @param callBack
	 */
	public void getPhonePayCashType(String type, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// This request goes to a different host, and type is concatenated into the query string as
		// given; the body still carries an empty Param.
		String fulllurl = "http://203.0.113.10:8090/App/AppPay.aspx?stype=" + type;
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();
	}

	/**
	 * 增加点击量
	 * 
	 * @param magazineid
	 */
	public void addMagazineClick(int magazineid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.click.num";

		// With a key set, later calls for the same id read the stored reply first, and the server
		// sees the click again only through the CacheThread refresh.
		param.setItem_id(magazineid+"");
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		// 加缓存功能
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();

	}

	/**
	 * 添加杂志收藏
	 * 
	 * @param magazineid
	 * @param callBack
	 */
	public void addCollectMagazine(String userid, String magazineid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.favorite.num";
		String key = null;
		// Here magazineid is already a String and is set directly; no key is given, so every call
		// reaches the server.
		param.setItem_id(magazineid);
		param.setUser_id(userid);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 查询杂志收藏和订阅的状态
	 * 
	 * @param user_id
	 * @param magazineid
	 * @param catalogid
	 * @param callBack
	 */
	public void getStatusMagazine(String user_id, String magazineid, String catalogid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.magazine.state";
		param.setItem_id(magazineid+"");
		param.setUser_id(user_id);
		// The state reply is cached per user and magazine, so after a favourite or subscribe call
		// the first result shown for the same pair can come from the cache until the refresh
		// arrives.
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 查询文章是否收藏
	 * 
	 * @param user_id
	 * @param itemid
	 */
	public void getStatusArticle(String user_id, String itemid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.article.state";
		param.setArticle_id(itemid);
		param.setUser_id(user_id);
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 杂志分享内部记录
	 * 
	 * @param user_id
	 * @param magazineid
	 */
	public void shareMagazine(String user_id, String magazineid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.share.num";

		param.setItem_id(magazineid);
		param.setUser_id(user_id);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 增加已读
	 * 
	 * @param user_id
	 * @param magazineid
	 */
	public void readedArticle(String user_id, String magazineid, String magazinename, String kanhao, String coverimgurl, String catalogid,
			String catid, CallBackInterface callBack) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.item.readlog";

		// Only log type, user and item enter the request; the other arguments are not sent, and
		// the key built from these three fields makes repeat logs for the same item answerable
		// from the cache.
		param.setLog_type("2");
		param.setUser_id(user_id);
		param.setItem_id(magazineid);
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();

	}

	/**
	 * 增加杂志收藏
	 * 
	 * @param user_id
	 * @param magazineid
	 */
	public void collectMagazine(String user_id, String magazineid, String magazinename, String kanhao, String coverimgurl,
			String catalogid, String catid, CallBackInterface callBack) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.item.favorite";
		param.setItem_id(magazineid+"");
		param.setUser_id(user_id);
		// Favourite type "2" is the value also used by getCollectMagazine and delCollectMagazine,
		// so adds, lists and deletes of this kind of favourite agree on it.
		param.setFavorite_type("2");
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 增加订阅
	 * 
	 * @param user_id
	 * @param catalogid
	 */
	public void subscribeMagazine(String user_id, String magazineid, String catalogid, CallBackInterface callBack) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.subcribe";

		param.setUser_id(user_id);
		param.setSubcribe_type("1");
		// The subscription is identified by catalogid under the magazine_id field, matching the
		// field getPassMagazine and delSubScribeMagazine fill.
		param.setMagazine_id(catalogid);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();

	}

	/**
	 * 收藏文章
	 * 
	 * 
	 * @param callBack
	 */
	public void collectArticle(String user_id, String magazineid, String magazinename, String sourceHao, String itemid, String articletitle,
			CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.magazine.item.article.favorite";
		param.setItem_id(magazineid+"");
		param.setUser_id(user_id);
		// Favourite type "3" matches the value getCollectArticle lists by, and the request carries
		// both the magazine id and the article id.
		param.setFavorite_type("3");
		param.setArticle_id(itemid);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取文章评论信息
	 * 
	 * @param itemid
	 * @param callBack
	 */
	public void getCommentArticle(String userid, String itemid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.comment.item.article.list";
		param.setUser_id(userid);
		param.setComment_type("3");
		param.setArticle_id(itemid);
		// The page size is fixed at 10 under the nums field.
		param.setNums("10");
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 杂志评论提交
	 * 
	 * @param userid
	 * @param username
	 * @param magazineid
	 * @param content
	 * @param callBack
	 */
	public void commentMagazine(String userid, String username, String magazineid, String content, String point, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=comment.magazine.item";
		param.setUser_id(userid);
		param.setUser_name(username);
		param.setComment_type("2");
		param.setItem_id(magazineid);
		param.setComment_rank(point);
		param.setContent(content);
		// Submitted comments are never cached.
		String key = null;

		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取杂志的评论
	 * 
	 * @param magazineid
	 * @param callBack
	 */
	public void getCommentMagazine(String userid, String magazineid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.comment.magazine.item.list";
		param.setUser_id(userid);
		param.setComment_type("2");
		param.setItem_id(magazineid);
		param.setNums("10");
		// Magazine comments are cached by user, magazine, type and count, unlike article comments
		// above, which use a null key and always go to the network.
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 提交文章评论
	 * 
	 * @param userid
	 * @param username
	 * @param itemid
	 * @param content
	 * @param callBack
	 */
	public void commentArticle(String userid, String username, String itemid, String content, String point, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=comment.item.article";
		param.setUser_id(userid);
		param.setUser_name(username);
		param.setComment_type("3");
		param.setArticle_id(itemid);
		param.setComment_rank(point);
		param.setContent(content);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 从服务器上实时获取用户信息
	 * 
	 * @param userid
	 */
	public void getUserInfo(String userid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=get.user.info";
		param.setUser_id(userid);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 删除收藏的杂志
	 * 
	 * @param user_id
	 * @param magazineid
	 */
	public void delCollectMagazine(String user_id, String magazineid, String item_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=delete.magazine.item.favorite";
		param.setUser_id(user_id);
		// The magazineid argument is sent as favorite_id, while item_id carries the separate item
		// argument.
		param.setFavorite_id(magazineid);
		param.setFavorite_type("2");
		param.setItem_id(item_id);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 删除订阅
	 * 
	 * @param user_id
	 * @param subcribe_id
	 * @param magazine_id
	 * @param callBack
	 */
	public void delSubScribeMagazine(String user_id, String subcribe_id, String magazine_id, CallBackInterface callBack) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=delete.magazine.subcribe";
		param.setSubcribe_id(subcribe_id);
		param.setMagazine_id(magazine_id);
		param.setUser_id(user_id);
		param.setSubcribe_type("1");

		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 检测版本是否需要升级
	 * 
	 * @param callBack
	 */
	public void getVersion(CallBackInterface callBack) {
		String fulllurl = "http://api.mag-service.example/service/service?act=get.version.new";
		String key = null;
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		// Passing 0 turns the background refresh off; with a null key no cache is read either, so
		// each version check is a plain network request.
		NetTask netTask = new NetTask(fulllurl, params, 0, key, callBack);

		netTask.execute();

	}

	/**
	 * 杂志分享
	 * 
	 * @param magazineid
	 * @param user_id
	 * @param callBack
	 */
	public void shareMagazineDo(String magazineid, String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.user.magazine.share";
		String key = null;
		param.setItem_id(magazineid);
		param.setUser_id(user_id);
		param.setShare_type("1");
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();

	}

	/**
	 * 文章分享
	 * 
	 * @param article_id
	 * @param user_id
	 * @param callBack
	 */
	public void shareArticleDo(String article_id, String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=set.user.magazine.article.share";
		String key = null;
		param.setArticle_id(article_id);
		param.setUser_id(user_id);
		param.setShare_type("1");
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 删除文章收藏
	 * 
	 * @param articleObjectid
	 * @param user_id
	 * @param callBack
	 */
	public void delCollectArticle(String articleObjectid, String user_id, CallBackInterface callBack) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=delete.magazine.item.article.favorite";
		String key = null;
		param.setUser_id(user_id);
		// Only the favourite id and user are sent; unlike the magazine delete, no favourite type
		// is set.
		param.setFavorite_id(articleObjectid);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 获取文章详情
	 * 
	 * @param user_id
	 * @param itemid
	 * @param callBack
	 */
	public void getArticleDetail(String user_id, String itemid, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/articleservice?act=get.article.info";
		param.setUser_id(user_id);
		param.setMagazine_article_id(itemid);
		// The article id goes into the magazine_article_id field, and the detail is cached per
		// user and article.
		String key = fulllurl + gson.toJson(param);
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();

	}

	/**
	 * 余额激活VIP
	 * 
	 * @param user_id
	 * @param callBack
	 */
	public void buyCardByBlance(String user_id, String password, String cardtype_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String fulllurl = "http://api.mag-service.example/service/service?act=pay.read.card";
		param.setUser_id(user_id);
		// The balance purchase is authorized with the password in the same encoded form as login.
		String pad = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");
		param.setPassword(pad);
		param.setCardtype_id(cardtype_id);
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));

		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);

		netTask.execute();
	}

	/**
	 * 创建订单号
	 * 
	 * @param user_id
	 * @param callBack
	 */
	public void getOrderInfo(String user_id, String money, String charge_type, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setCharge_type(charge_type);
		param.setUser_id(user_id);
		param.setMoney(money);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// No key is set, so every call creates a fresh order on the server and nothing from it is
		// cached.
		String fulllurl = "http://api.mag-service.example/service/service?act=create.order";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();

	}

	/**
	 * 支付宝获取TOKEN
	 * 
	 * @param zfbBean
	 * @param callBack
	 */
	public void getToken(ZfbBean zfbBean, ZfbCallBackInterface callBack) {
		// Builds one signed request to the payment gateway and starts a ZfbNetTask that returns
		// the raw reply text to the ZfbCallBackInterface.
		Rsa rsa = new Rsa();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Map<String, String> requestParams = new HashMap<String, String>();
		// req_data is an XML fragment made by concatenating the bean's subject, order id, amount
		// and its two URLs between fixed tags; the closing tag is appended on its own below.
		String req_data = "<direct_trade_create_req>" + "<subject>" + zfbBean.getSubject() + "</subject>" + "<out_trade_no>"
				+ zfbBean.getOrder_id() + "</out_trade_no>" + "<total_fee>"

				+ zfbBean.getMoney() + "</total_fee>" + "<seller_account_name>seller@payments.example</seller_account_name>" + "<notify_url>"
				+ zfbBean.getNotify_url() + "</notify_url>" + "<call_back_url>" + zfbBean.getReturn_url() + "</call_back_url>"
				+ "<out_user>139130</out_user>"
				+ "<merchant_url>http://www.yoursite.com</merchant_url>" + "<pay_expire>3600</pay_expire>";

		req_data += "</direct_trade_create_req>";
		requestParams.put("req_data", req_data);
		// req_id is the current time in milliseconds, so it changes from one call to the next.
		requestParams.put("req_id", String.valueOf(System.currentTimeMillis()));
		// The common fields use key names different from req_data and req_id, so putAll adds them
		// without overwriting either.
		requestParams.putAll(prepareCommonParams(zfbBean.getReturn_url()));

		// The map is signed as it stands here, and sign is added only afterwards, so it is not
		// part of what is signed; any field put in after this line would not be among those passed
		// to Rsa.sign.
		String sign = rsa.sign(requestParams, "MD5", "YOUR_MD5_KEY");
		requestParams.put("sign", sign);
		String fullurl;
		try {
			// mapToUrl turns the whole map into the query string; its UnsupportedEncodingException
			// is rethrown as an unchecked RuntimeException without the original cause.
			fullurl = "http://wappaygw.alipay.com/service/rest.htm?" + ParameterUtil.mapToUrl(requestParams);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException();
		}
		// The entire request lives in the URL, so params stays an empty list.
		ZfbNetTask netTask = new ZfbNetTask(fullurl, params, callBack);
		netTask.execute();

	}

	/**
	 * Supplies the fixed gateway fields every token request carries besides req_data, req_id and
	 * sign; call_back_url is the bean's return URL, so the same value appears both here and inside
	 * req_data.
	 */
	public Map<String, String> prepareCommonParams(String callBackUrl) {

		Map<String, String> commonParams = new HashMap<String, String>();
		commonParams.put("service", "alipay.wap.trade.create.direct");
		commonParams.put("sec_id", "MD5");
		commonParams.put("partner", "YOUR_PARTNER_ID");
		commonParams.put("call_back_url", callBackUrl);
		commonParams.put("format", "xml");		
		commonParams.put("v", "2.0");
		return commonParams;
	}

	public void getZyCards(String user_id, CallBackInterface callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Param param = new Param();
		param.setUser_id(user_id);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// The card info request uses a null key, so it always reaches the server.
		String fulllurl = "http://api.mag-service.example/service/service?mobilepayInterface.php&act=get.card.info";
		String key = null;
		params.add(new BasicNameValuePair("param", gson.toJson(param)));
		NetTask netTask = new NetTask(fulllurl, params, 1, key, callBack);
		netTask.execute();
	}

	/**
	 * One request per instance: an AsyncTask can be executed only once, which is why every public
	 * method constructs a new NetTask.
	 */
	public class NetTask extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> params;

		/**
		 * Set to -1 in doInBackground when no connection is up, so onPostExecute can tell an
		 * offline failure from an empty or failed reply.
		 */
		int netState = 0;

		CallBackInterface callBack;

		String url;

		/**
		 * Only the value 1 starts the background refresh after a cache hit; getVersion passes 0.
		 */
		int shuldUpdateCache = 0;
		JSONObject jsonObject;

		JSONArray jsonArray;

		/**
		 * True only when doInBackground took the reply from CacheService; onPostExecute uses it to
		 * decide on a refresh.
		 */
		boolean isFromCahe=false;

		String key;

		public NetTask(String url, List<NameValuePair> params, int shuldUpdateCache, String key, CallBackInterface callBack) {
			super();
			this.params = params;
			this.callBack = callBack;
			this.url = url;
			this.shuldUpdateCache = shuldUpdateCache;
			this.key = key;

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Reset first so a reply fetched from the network is never treated as a cache hit.
			isFromCahe=false;
			if (key != null) {
				CacheService cacheService = CacheService.getInstants(context.getApplicationContext());
				String content = cacheService.qryCache(key);
				// An empty stored string counts as a miss, the same as null.
				if (content != null && !content.equals("")) {

					try {
						// A stored entry that is not valid JSON makes this throw on the worker
						// thread instead of falling back to the network.
						jsonObject = new JSONObject(content);
						isFromCahe=true;
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}


				} else {
					// On a miss, the reply is fetched and cached only when it has no error_msg, so
					// a failed reply is not stored and served again on the next call.
					if (isNetworkAvailable(context)) {
						jsonObject = HttpConManager.GetIntance().getJSONObjectData(url, 1, params);
						if (!jsonObject.has("error_msg")) {
							cacheService.cache(key, jsonObject.toString());
						}
					} else {
						netState = -1;
					}
				}
			} else {
				// Without a key there is no cache lookup or write; the reply is used once and
				// dropped.
				if (isNetworkAvailable(context)) {
					jsonObject = HttpConManager.GetIntance().getJSONObjectData(url, 1, params);

				} else {
					netState = -1;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// No data at all, whether offline or because the fetch returned nothing, gives the
			// same callback with nulls; only the offline case also shows the connectivity message.
			if (jsonObject == null && jsonArray == null) {
				if (netState == -1) {
					errorMsg.setMsg("网络不可用,请检查网络连接！");
					callBack.onSuccess(0, null, null);
				} else {
					callBack.onSuccess(0, null, null);
				}

			} else {
				// A server-side error is shown through errorMsg and reported to the caller with
				// nulls, so callers see one shape for every failure; the first argument is always
				// 0.
				if (jsonObject.has("error_msg")) {
					try {
						errorMsg.setMsg(jsonObject.getString("error_msg"));
						callBack.onSuccess(0, null, null);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				} else {
					// The callback sees cached and fresh data the same way; nothing tells it where
					// the reply came from.
					callBack.onSuccess(0, jsonObject, jsonArray);

					// 数据来自缓存时，后台重新请求并刷新缓存和界面
					if (key != null &&  isFromCahe&&shuldUpdateCache==1) {
						// Created inside onPostExecute on the main thread, so this Handler is tied
						// to the main looper and handleMessage, with its second callback, runs on
						// the UI thread.
						Handler hander = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								try {
									Log.v("WEBREAD", "更新缓存,刷新UI");
									// Reads the JSON text stored under resultStr in the message's
									// Bundle and parses it; the same callback then receives a
									// second result after the cached one, so callers must accept
									// being called twice.
									callBack.onSuccess(0, new JSONObject(msg.getData().getString("resultStr")), null);
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}
								super.handleMessage(msg);
							}
						};

						// CacheThread receives the same url, params, key and callback plus the
						// handler, and its result reaches the UI only through that handler.
						CacheThread th = new CacheThread(context, url, params, 1, 0, key, callBack, hander);
						th.start();
					}

				}

			}

			super.onPostExecute(result);
		}

	}

	/**
	 * A string-returning counterpart of NetTask for the gateway call: it never touches the cache
	 * and passes the reply text to the callback as is.
	 */
	public class ZfbNetTask extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> params;

		int netState = 0;

		ZfbCallBackInterface callBack;

		String url;

		int shuldUpdateCache = 0;

		boolean isFromCahe = false;

		String key;

		String results = "";

		public ZfbNetTask(String url, List<NameValuePair> params, ZfbCallBackInterface callBack) {
			super();
			this.params = params;
			this.callBack = callBack;
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// getStrData returns the body as text instead of parsing JSON, because the gateway
			// reply is not handled as JSON here.
			if (isNetworkAvailable(context)) {
				results = HttpConManager.GetIntance().getStrData(url, params);
			} else {
				netState = -1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (results != null) {
				callBack.onSuccess(results);
			} else {
				// The offline message is set before the null callback, so the toast and the
				// caller's failure handling happen together.
				if (netState == -1) {
					errorMsg.setMsg("网络不可用,请检查网络连接！");
					callBack.onSuccess(null);
				} else {
					callBack.onSuccess(null);
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any listed network is CONNECTED, not just the active one; a
		// missing ConnectivityManager or a null list gives false.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isWifi(Context context) {
		// Only the active network is checked: true when it exists and is of type WIFI, false
		// otherwise, including when no network is active.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkINfo = cm.getActiveNetworkInfo();
		if (networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}

		return false;

	}

}
