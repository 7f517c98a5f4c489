/*
 * Shows the comments for one magazine or one article and lets the user post a new one with a
 * rating. onCreate reads the target from the launching intent in initView, loads the existing
 * comments through refreshData, then wires the listeners in initHanler. A successful post calls
 * refreshData again and sets hasCommented, which the back button hands to the caller as a result
 * extra. The commentType value picks the magazine or the article service call in every network
 * step.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.adapter.CommentAdapter;
import com.cyrano.zy.zyread.model.Comment;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	private int commentType;//0是杂志，1是文章
	private String magazineid;//杂志id
	String magazinename;//杂志名称
	private String itemid;//文章id
	private ListView listview;
	private TextView goback;//返回上一级
	private TextView send;//发表评论
	private RatingBar rating_bar;//评分
	private EditText commentinfo;//评论内容
	private NetService netService;
	private List<Comment> list;
	private CommentAdapter apadter;
	private TextView magazine_name_view;//杂志名称展示
	/**
	 * Rating sent with a post, as a string of twice the star count; for example 3.5 stars gives
	 * "7.0".
	 */
	private String point;
	private String content;
	private TextView point_view;
	InputMethodManager imm;
	SharedPreferences userinfo;
	/**
	 * Set once any post succeeds; read only when the back button builds the result intent.
	 */
	private boolean hasCommented = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// The "userid" and "username" entries from these preferences go with each request, falling
		// back to empty strings when absent.
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		// initView must run first, because refreshData and initHanler use the service, ids and
		// views it sets up.
		initView();
		refreshData();
		initHanler();
	}
	private void initView(){
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		netService=new NetService(getApplicationContext());
		commentType = getIntent().getIntExtra("commentType", 0);
		magazineid = getIntent().getStringExtra("magazineid");
		magazinename = getIntent().getStringExtra("magazinename");
		itemid = getIntent().getStringExtra("itemid");
		listview=(ListView) findViewById(R.id.listview);
		View headView=getLayoutInflater().inflate(R.layout.header_view_comment, null);
		// The header holds the name, rating bar, input and send button; it is added before
		// setAdapter, which older platform versions require, and passed false so taps on it are
		// not handled as item clicks.
		listview.addHeaderView(headView, null, false);
		goback=(TextView) findViewById(R.id.goback);
		send=(TextView) headView.findViewById(R.id.send);
		rating_bar=(RatingBar) headView.findViewById(R.id.rating_bar);
		commentinfo=(EditText) headView.findViewById(R.id.commentinfo);
		// Starts empty, so only the header shows until the first fetch returns.
		list=new ArrayList<Comment>();
		apadter=new CommentAdapter(this, list);
		listview.setAdapter(apadter);
		magazine_name_view=(TextView) headView.findViewById(R.id.magazine_name);
		magazine_name_view.setText(magazinename);
		point_view=(TextView) headView.findViewById(R.id.point);
	}
	private void refreshData(){
		if(commentType == 0){
			netService.getCommentMagazine(userinfo.getString("userid", ""), magazineid, new CallBackInterface() {
				@Override
				public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
					if(jsonResult!=null&&jsonResult.has("result")){
						Gson gson = new GsonBuilder().disableHtmlEscaping().create();
						try {
							// The "result" value is a JSON array string that Gson maps to Comment
							// objects; a parse failure is rethrown unchecked and ends the
							// callback.
							list = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Comment>>(){}.getType());
						} catch (JsonSyntaxException e) {
							throw new RuntimeException(e);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						// A new adapter is built around the parsed list rather than notifying the
						// old one, since the list field now refers to a different object.
						apadter = new CommentAdapter(CommentActivity.this, list);
						listview.setAdapter(apadter);
					}
				}
			});
		}else{
			netService.getCommentArticle(userinfo.getString("userid", ""), itemid, new CallBackInterface() {
				@Override
				public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
					if(jsonResult!=null){
						Gson gson = new GsonBuilder().disableHtmlEscaping().create();
						try {
							list = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Comment>>(){}.getType());
						} catch (JsonSyntaxException e) {
							throw new RuntimeException(e);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						apadter = new CommentAdapter(CommentActivity.this, list);
						listview.setAdapter(apadter);
					}
				}
			});
		}
	}
	private void submit(){
		// Hides the keyboard before sending so the refreshed list is in view.
		imm.hideSoftInputFromWindow(commentinfo.getWindowToken(), 0); //强制隐藏键盘
		// Stars are doubled onto a 0 to 10 scale, and float concatenation keeps the decimal, so 4
		// stars becomes "8.0".
		point=rating_bar.getRating()*2+"";
		content=commentinfo.getText().toString();
		// The input is cleared at once, before the server replies.
		commentinfo.setText("");
		if(commentType == 0){
			netService.commentMagazine(userinfo.getString("userid", ""), userinfo.getString("username", ""), magazineid, content, point, new CallBackInterface() {
				@Override
				public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
					try {
						if(jsonResult!=null&&jsonResult.has("result")){
							// The server signals success with the string "1"; any other value is
							// treated as failure.
							if(jsonResult.getString("result").equals("1")){
								// Reloading brings the new comment into the list.
								refreshData();
								ToastUtil.showMessage(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT);
								hasCommented = true;
							}else{
								ToastUtil.showMessage(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT);
							}
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}	
				}
			});
		}else{
			netService.commentArticle(userinfo.getString("userid", ""), userinfo.getString("username", ""), itemid, content, point, new CallBackInterface() {
				@Override
				public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
					try {
						if(jsonResult!=null&&jsonResult.has("result")){
							if(jsonResult.getString("result").equals("1")){
								// Unlike the magazine branch, no success toast is shown here.
								refreshData();
								hasCommented = true;
							}else{
								ToastUtil.showMessage(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT);
							}
						}else{
							ToastUtil.showMessage(CommentActivity.this, "未返回数据", Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}	
				}
			});
		}
	}
	private void initHanler(){
		rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Shows the same doubled score truncated to an integer, so 3.5 stars reads 7.
				point_view.setText(String.valueOf((int)(rating*2)));
			}
		});
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if(commentType == 0){
					intent.setClass(CommentActivity.this,BookCoverActivity.class);
				}else{
					intent.setClass(CommentActivity.this,ArticleActivity.class);
				}
				// Tells the caller whether any post succeeded during this visit.
				intent.putExtra("hasCommented", hasCommented);
				// Result code 1 is set on every return through this button.
				setResult(1, intent);
				CommentActivity.this.finish();
				CommentActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen to the analytics agent; pairs with the call in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
