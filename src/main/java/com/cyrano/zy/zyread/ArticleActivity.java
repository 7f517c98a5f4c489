/*
 * Shows the articles from the "articles" extra in a ViewPager, one inflated webview page each,
 * opening on the "position" extra. The position field follows the selected page, and the title
 * bar, comment and favourite actions all read the article at that index. The reading-settings
 * popup writes the static Constants.STYLE or Constants.FONT and then rebuilds the adapter so the
 * pages redisplay. onCreate must load prefs and NetService before initView, and must run
 * initHandler last because it attaches listeners to views that initView finds.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.adapter.ViewPagerAdapter;
import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章阅读：翻看 "articles"（Article 列表）里的文章，从第 "position" 篇开始。
 */
public class ArticleActivity extends Activity {
	private List<Article> articles;
	/**
	 * One map per article holding only its "itemid", in the same order as articles and views,
	 * handed to ViewPagerAdapter.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * One inflated webview layout per article, index-aligned with articles and dataList.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Index into articles; onPageSelected keeps it equal to the visible page so comment and
	 * favourite act on what is on screen.
	 */
	private int position;//当前显示的文章
	private ViewPager viewPager;
	private TextView goback;
	private TextView chapter_name;//文章标题
	private TextView magazine_name;//杂志名称
	private TextView comment;
	private TextView favorite;
	private TextView read_state;//阅读设置
	private View settingView;
	private PopupWindow settingWindow;
	private NetService netService;
	private SharedPreferences userinfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		netService = new NetService(this);
		initView();
		initHandler();
	}

	private void initView() {
		// If the extra is absent this is null and the loop below throws on articles.size().
		articles = (List<Article>) getIntent().getSerializableExtra("articles");
		// Defaults to 0 and must be below articles.size(), or showTitle's get throws; with three
		// articles the valid values are 0 to 2.
		position = getIntent().getIntExtra("position", 0);
		// 每篇文章一个 WebView
		for (int i = 0; i < articles.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemid", articles.get(i).getItemid());
			dataList.add(map);
			views.add(getLayoutInflater().inflate(R.layout.webview, null));
		}
		goback = (TextView) findViewById(R.id.goback);
		chapter_name = (TextView) findViewById(R.id.chapter_name);
		magazine_name = (TextView) findViewById(R.id.magazine_name);
		comment = (TextView) findViewById(R.id.comment);
		favorite = (TextView) findViewById(R.id.favorite);
		read_state = (TextView) findViewById(R.id.read_state);
		viewPager = (ViewPager) findViewById(R.id.myViewPage);
		settingView = getLayoutInflater().inflate(R.layout.setting_view, null);
		// Full width and content height; the transparent background is what lets
		// setOutsideTouchable dismiss the popup when the user touches outside it.
		settingWindow = new PopupWindow(settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		settingWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		settingWindow.setOutsideTouchable(true);
		showPages();
		showTitle();
	}

	/**
	 * 按当前的配色和字号重新显示各页
	 */
	private void showPages() {
		// A fresh adapter is built on every call so new style and font values take effect;
		// setCurrentItem restores the page, since a new adapter would otherwise show the first
		// page.
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, dataList, views, dataList.size(), position);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}

	private void showTitle() {
		chapter_name.setText(articles.get(position).getSubject());
		magazine_name.setText(articles.get(position).getMagazinename());
	}

	private void initHandler() {
		// Without this listener position would stay at the starting article while the user swipes.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				position = page;
				showTitle();
			}
		});
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// overridePendingTransition after finish sets the slide-back animation for this
				// closing activity.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// commentType 1 goes with an itemid here, while BookCoverActivity sends 0 with a
				// magazineid.
				intent.putExtra("commentType", 1);
				intent.putExtra("itemid", articles.get(position).getItemid());
				intent.putExtra("magazinename", articles.get(position).getMagazinename());
				intent.setClass(ArticleActivity.this, CommentActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The "login_flag" pref defaults to false, so a user who never logged in is sent
				// to LoginActivity with tab "article" and no request is made.
				if (!userinfo.getBoolean("login_flag", false)) {
					Intent intent = new Intent();
					intent.putExtra("tab", "article");
					intent.setClass(ArticleActivity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					return;
				}
				Article article = articles.get(position);
				// The userid pref defaults to "" when missing. The callback toasts success only
				// when "result" is "1", failure for any other value, and nothing when the answer
				// is null or has no "result".
				netService.collectArticle(userinfo.getString("userid", ""), article.getMagitemid(), article.getMagazinename(), article.getSourcenum(), article.getItemid(), article.getSubject(), new CallBackInterface() {
					@Override
					public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
						try {
							if (jsonResult != null && jsonResult.has("result")) {
								if (jsonResult.getString("result").equals("1")) {
									ToastUtil.showMessage(ArticleActivity.this, "收藏成功", Toast.LENGTH_SHORT);
								} else {
									ToastUtil.showMessage(ArticleActivity.this, "收藏失败", Toast.LENGTH_SHORT);
								}
							}
						} catch (JSONException e) {
							// A malformed "result" is rethrown unchecked and stops the app rather
							// than showing a toast.
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
		read_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (settingWindow.isShowing()) {
					settingWindow.dismiss();
				} else {
					// The y offset equals the bottom bar's height, so the popup sits just above
					// that bar instead of covering it; a second tap on read_state closes it.
					settingWindow.showAtLocation(viewPager, Gravity.BOTTOM, 0, findViewById(R.id.bottomBar).getHeight());
				}
			}
		});
		// One listener serves all seven buttons by switching on the view id. The values live in
		// static Constants fields, so they outlive this activity. An id not listed still reaches
		// showPages, which then redraws with unchanged settings.
		View.OnClickListener settingListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.style1:
					Constants.STYLE = 1;
					break;
				case R.id.style2:
					Constants.STYLE = 2;
					break;
				case R.id.style3:
					Constants.STYLE = 3;
					break;
				case R.id.style4:
					Constants.STYLE = 4;
					break;
				case R.id.font1:
					Constants.FONT = 1;
					break;
				case R.id.font2:
					Constants.FONT = 2;
					break;
				case R.id.font3:
					Constants.FONT = 3;
					break;
				}
				showPages();
			}
		};
		settingView.findViewById(R.id.style1).setOnClickListener(settingListener);
		settingView.findViewById(R.id.style2).setOnClickListener(settingListener);
		settingView.findViewById(R.id.style3).setOnClickListener(settingListener);
		settingView.findViewById(R.id.style4).setOnClickListener(settingListener);
		settingView.findViewById(R.id.font1).setOnClickListener(settingListener);
		settingView.findViewById(R.id.font2).setOnClickListener(settingListener);
		settingView.findViewById(R.id.font3).setOnClickListener(settingListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause report the page to MobclickAgent as a pair so session time is
		// counted.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed before destruction so its window does not outlive the activity.
		settingWindow.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
