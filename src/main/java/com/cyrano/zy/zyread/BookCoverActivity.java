/*
 * Shows one issue of a magazine: getMagazineSubject fills the header with the cover and the share,
 * favourite and click counts, and getArticlesOfMagazine fills the chapter list, greying out titles
 * the user may not read. Tapping a readable chapter opens ArticleActivity on the readable subset
 * only; a locked one leads to login or to buying a card, and onActivityResult reloads the list
 * after those screens. Favourite and subscribe need the login flag. The two requests in initData
 * run independently, and only the chapter callback hides the progress dialog.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志封面和目录：由 "magazineid"、"catalogid"、"sourcenum"、"catid" 指定一期杂志。
 */
public class BookCoverActivity extends Activity {
	/**
	 * These request codes are matched in onActivityResult to decide what to reload.
	 */
	private static final int REQUEST_LOGIN = 1;//登录
	private static final int REQUEST_CARD = 2;//购买阅读卡
	private static final int REQUEST_COMMENT = 3;//杂志评论
	private String magazineid;//期刊id
	private String catalogid;//杂志id
	private String catid;//分类id
	private String sourcenum;//刊号
	/**
	 * Stays "" until the subject request answers, so a favourite or comment sent earlier carries
	 * an empty name.
	 */
	private String magazinename = "";//杂志名称
	/**
	 * Cover URL from the subject request; "" until then, and sent along when the issue is
	 * collected.
	 */
	private String image = "";//封面地址
	private NetService netService;
	private SharedPreferences userinfo;
	private ProgressDialog progressDialog;
	private ListView listview;
	private TextView goback;
	private TextView book_name_view;
	private TextView sourcenum_view;
	private TextView share_count_view;
	private TextView favorite_count_view;
	private TextView click_count_view;
	private AsyncImageView coverpic;
	private TextView history_book;//往期
	private TextView favorite;//收藏
	private TextView subscribe;//订阅
	private TextView comment;//评论
	/** 目录，包括不可读的文章 */
	private List<Article> list = new ArrayList<Article>();
	/** 可读的文章，传给 ArticleActivity 翻页 */
	private ArrayList<Article> readList = new ArrayList<Article>();
	/**
	 * Holds list by reference, so list is refilled in place and followed by notifyDataSetChanged.
	 */
	private ChapterAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcover);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		initView();
		initData();
		initHandler();
	}

	private void initView() {
		magazineid = getIntent().getStringExtra("magazineid");
		catalogid = getIntent().getStringExtra("catalogid");
		catid = getIntent().getStringExtra("catid");
		sourcenum = getIntent().getStringExtra("sourcenum");
		netService = new NetService(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中...");
		goback = (TextView) findViewById(R.id.goback);
		book_name_view = (TextView) findViewById(R.id.book_name_view);
		favorite = (TextView) findViewById(R.id.favorite);
		subscribe = (TextView) findViewById(R.id.subscribe);
		comment = (TextView) findViewById(R.id.comment);
		listview = (ListView) findViewById(R.id.listview);
		View headView = getLayoutInflater().inflate(R.layout.header_view_bookcover, null);
		// The header is added before setAdapter, and passing false makes it non-selectable so taps
		// on it never reach onItemClick.
		listview.addHeaderView(headView, null, false);
		coverpic = (AsyncImageView) headView.findViewById(R.id.coverpic);
		sourcenum_view = (TextView) headView.findViewById(R.id.sourcenum_view);
		share_count_view = (TextView) headView.findViewById(R.id.share_count_view);
		favorite_count_view = (TextView) headView.findViewById(R.id.favorite_count_view);
		click_count_view = (TextView) headView.findViewById(R.id.click_count_view);
		history_book = (TextView) headView.findViewById(R.id.history_book);
		// Shows the issue number from the extra right away; the subject callback later replaces it
		// with the server's value.
		sourcenum_view.setText(sourcenum);
		adapter = new ChapterAdapter(this, list);
		listview.setAdapter(adapter);
	}

	/**
	 * 取期刊信息和目录
	 */
	private void initData() {
		// The check matters because initData runs again after a comment, when the dialog may still
		// be up.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Integer.valueOf throws NumberFormatException if the "magazineid" extra is missing or not
		// numeric.
		netService.getMagazineSubject(Integer.valueOf(magazineid), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if (jsonResult != null && jsonResult.has("result")) {
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					Magazine magazine;
					try {
						magazine = gson.fromJson(jsonResult.getString("result"), Magazine.class);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					magazinename = magazine.getMagazinename();
					image = magazine.getImage();
					coverpic.setUrl(image);
					book_name_view.setText(magazinename);
					sourcenum_view.setText(magazine.getSourcenum());
					// Html.fromHtml renders each count in red followed by "次".
					share_count_view.setText(Html.fromHtml("分享：<font color='red'>" + magazine.getShare_count() + "次</font>"));
					favorite_count_view.setText(Html.fromHtml("收藏：<font color='red'>" + magazine.getFavorite_count() + "次</font>"));
					click_count_view.setText(Html.fromHtml("点击：<font color='red'>" + magazine.getClick_count() + "次</font>"));
				}
			}
		});
		// Starts right after the subject request, without waiting for its answer.
		loadChapters();
	}

	/**
	 * 取目录，当前用户不可读的文章标题置灰
	 */
	private void loadChapters() {
		netService.getArticlesOfMagazine(Integer.valueOf(magazineid), userinfo.getString("userid", ""), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if (jsonResult != null && jsonResult.has("result")) {
					// Both lists are cleared first, so a reload after login or a card purchase
					// replaces the chapters instead of appending duplicates.
					list.clear();
					readList.clear();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					try {
						list.addAll(gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Article>>() {
						}.getType()));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					for (int i = 0; i < list.size(); i++) {
						// Only is_view "1" counts as readable. For chapters A(1), B(0), C(1),
						// readList becomes [A, C] and B's subject is wrapped in the grey font tag.
						if (!list.get(i).getIs_view().equals("1")) {
							// The subject is changed in the Article itself; readable articles keep
							// their plain subject, and those are the only ones passed on to
							// ArticleActivity.
							list.get(i).setSubject("<font color=\"#A4A0A0\">" + list.get(i).getSubject() + "</font>");
						} else {
							readList.add(list.get(i));
						}
					}
					adapter.notifyDataSetChanged();
				}
				// Hidden even when the answer has no "result", so the dialog never stays up after
				// a failed load.
				progressDialog.hide();
			}
		});
	}

	private void initHandler() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 位置里含有表头
				Article article = list.get(position - listview.getHeaderViewsCount());
				if (article.getIs_view().equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("articles", readList);
					// readList holds the same objects as list, so indexOf finds the tapped
					// article. In [A, B(locked), C], tapping C gives position 1 in readList [A,
					// C].
					intent.putExtra("position", readList.indexOf(article));
					intent.setClass(BookCoverActivity.this, ArticleActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else if (!userinfo.getBoolean("login_flag", false)) {
					toLogin();
				} else {
					// 已登录但不可读：去买阅读卡
					Intent intent = new Intent();
					intent.setClass(BookCoverActivity.this, CardsActivity.class);
					startActivityForResult(intent, REQUEST_CARD);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!userinfo.getBoolean("login_flag", false)) {
					toLogin();
					return;
				}
				netService.collectMagazine(userinfo.getString("userid", ""), magazineid, magazinename, sourcenum, image, catalogid, catid, new CallBackInterface() {
					@Override
					public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
						showResult(jsonResult, "收藏成功", "收藏失败");
					}
				});
			}
		});
		subscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!userinfo.getBoolean("login_flag", false)) {
					toLogin();
					return;
				}
				netService.subscribeMagazine(userinfo.getString("userid", ""), magazineid, catalogid, new CallBackInterface() {
					@Override
					public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
						showResult(jsonResult, "订阅成功", "订阅失败");
					}
				});
			}
		});
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("commentType", 0);
				intent.putExtra("magazineid", magazineid);
				intent.putExtra("magazinename", magazinename);
				intent.setClass(BookCoverActivity.this, CommentActivity.class);
				startActivityForResult(intent, REQUEST_COMMENT);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		history_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("catalogid", catalogid);
				intent.putExtra("catid", catid);
				// The key is spelled "managzinename" here; the receiving activity must read the
				// same key.
				intent.putExtra("managzinename", magazinename);
				intent.setClass(BookCoverActivity.this, OldPeriodicalActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	private void toLogin() {
		Intent intent = new Intent();
		intent.putExtra("tab", "bookcover");
		intent.setClass(BookCoverActivity.this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 收藏、订阅的结果：服务器返回 "1" 为成功
	 */
	private void showResult(JSONObject jsonResult, String success, String failure) {
		try {
			if (jsonResult != null && jsonResult.has("result")) {
				if (jsonResult.getString("result").equals("1")) {
					ToastUtil.showMessage(BookCoverActivity.this, success, Toast.LENGTH_SHORT);
				} else {
					ToastUtil.showMessage(BookCoverActivity.this, failure, Toast.LENGTH_SHORT);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login result reloads the chapters whatever the resultCode, since is_view depends on
		// the userid sent with the request.
		if (requestCode == REQUEST_LOGIN) {
			// 登录后按新用户重新取目录
			loadChapters();
		} else if (requestCode == REQUEST_CARD && resultCode == 2 && data != null && data.getBooleanExtra("buyflag", false)) {
			loadChapters();
		} else if (requestCode == REQUEST_COMMENT && data != null && data.getBooleanExtra("hasCommented", false)) {
			// A new comment reruns initData, which refreshes both the header counts and the
			// chapters.
			initData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed on pause so it does not stay attached after the activity leaves
		// the screen.
		progressDialog.dismiss();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * 目录列表，标题按 HTML 显示
	 */
	static class ChapterAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Article> listItems;

		public ChapterAdapter(Context context, List<Article> data) {
			listContainer = LayoutInflater.from(context);
			this.listItems = data;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.list_item_chapters, null);
			}
			TextView chapters_name = (TextView) convertView.findViewById(R.id.chapters_name);
			chapters_name.setText(Html.fromHtml(listItems.get(position).getSubject()));
			return convertView;
		}
	}
}
