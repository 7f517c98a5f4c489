/*
 * Lists the cards available to the stored user and runs a purchase paid from the account balance
 * for the tapped card. onCreate fetches the card list into zycardList, the list the adapter was
 * built with, then wires the item click. A click opens a confirmation dialog with the card's name
 * and price, then a password prompt, then calls buyCardByBlance with the user id, the password and
 * the card type id. The response's status_code decides whether the screen finishes with a result,
 * shows the server's message, or offers to open ChargeActivity to top up.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.CardListAdapter;
import com.cyrano.zy.zyread.model.ZyCard;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsActivity extends Activity{
	private ListView cardListView;
	private CardListAdapter adapter;
	private NetService netService;
	private SharedPreferences userinfo;
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * The same list object is handed to the adapter in initView. initData appends to it rather
	 * than replacing it, then notifies the adapter.
	 */
	List<ZyCard> zycardList = new ArrayList<ZyCard>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards);
		netService = new NetService(this);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		
		// initView must come before initData, because the request's callback calls
		// notifyDataSetChanged on the adapter that initView creates.
		initView();
		initData();
		initHandler();
	}

	private void initData() {
		netService.getZyCards(userinfo.getString("userid", ""), new CallBackInterface() {
			
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				// A null response leaves the list untouched and skips the adapter refresh.
				if (jsonResult != null) {
					try {
						if (jsonResult.has("result")) {
							// The card array sits at result.data. A failure, such as a missing "data"
							// key, is logged and leaves the list empty.
							zycardList.addAll(gson.fromJson(jsonResult.getJSONObject("result").getString("data"), new TypeToken<List<ZyCard>>(){}.getType()));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when parsing failed, which just redraws the unchanged list.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initView() {
		cardListView = (ListView)findViewById(R.id.cardListView);
		adapter = new CardListAdapter(this, zycardList);
		cardListView.setAdapter(adapter);
	}

	private void initHandler() {
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Read once here and captured by the nested listeners, so the purchase uses the
				// card that was tapped even though the request completes later.
				final String cardtype_id = zycardList.get(position).getCardtype_id();
				final AlertDialog.Builder builder = new AlertDialog.Builder(CardsActivity.this);
				// Html.fromHtml lets the price part of the title render in red.
				builder.setTitle(Html.fromHtml("你选择了"+zycardList.get(position).getCard_name()+"，需要支付:<font color=\"red\">"+zycardList.get(position).getPrice()+"中邮币</font>"));
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {  
					          
					        @Override  
					        public void onClick(DialogInterface dialog, int which) {
					        	// The password typed into this field is read only when the confirm
					        	// button is pressed.
					        	final EditText editText = new EditText(CardsActivity.this);  
					            AlertDialog.Builder inputDialog = 
					              new AlertDialog.Builder(CardsActivity.this);
					            inputDialog.setTitle("请输入登录密码").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setPositiveButton("确定",
					            		new DialogInterface.OnClickListener() {
							          @Override
							          public void onClick(DialogInterface dialog, int which) {
							        	  // Sends the user id, the typed password and the captured
							        	  // card type id; the result arrives in the callback
							        	  // below.
							        	  netService.buyCardByBlance(userinfo.getString("userid", ""), editText.getText().toString(), cardtype_id, new CallBackInterface() {
											
											@Override
											public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
												if(jsonResult != null && jsonResult.has("result")){
													try {
														// status_code "1" means the purchase went through,
														// "0" shows the server's status_message and stays on
														// this screen, and "9" leads to a top-up prompt; any
														// other code does nothing.
														if(jsonResult.getJSONObject("result").getString("status_code").equals("1")){
															dialog.cancel();
															builder.create().cancel();
															ToastUtil.showMessage(CardsActivity.this, jsonResult.getJSONObject("result").getString("status_message"), Toast.LENGTH_SHORT);
															Intent intent = new Intent();
								 							intent.setClass(CardsActivity.this, BookCoverActivity.class);
								 							intent.putExtra("buyflag", true);
								 							// The caller receives result code 2 with buyflag set
								 							// to true, and this screen then finishes.
								 							setResult(2, intent);
								 							CardsActivity.this.finish();
															}else if(jsonResult.getJSONObject("result").getString("status_code").equals("0")){
																ToastUtil.showMessage(CardsActivity.this, jsonResult.getJSONObject("result").getString("status_message"), Toast.LENGTH_SHORT);
															}else if(jsonResult.getJSONObject("result").getString("status_code").equals("9")){
																dialog.cancel();
																builder.create().cancel();
																AlertDialog.Builder builder2 = new AlertDialog.Builder(CardsActivity.this);
												            	builder2.setTitle("余额不足，去充值?").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定",
												            		new DialogInterface.OnClickListener() {
												          
												                    @Override
												                    public void onClick(DialogInterface dialog,
												                            int which) {
												                    	dialog.cancel();
												                    	Intent intent = new Intent();
														           		// Opens ChargeActivity on top of this screen, which
														           		// stays open so the user can come back and pick a
														           		// card again.
														           		intent.setClass(CardsActivity.this, ChargeActivity.class);
														    		    startActivity(intent);
														    		    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
											 
												                    }
												                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
												              
												                    @Override
												                    public void onClick(DialogInterface dialog,
												                            int which) {
												                            dialog.cancel();
												                    }
												                }).show();
															}
														} catch (JSONException e) {
															throw new RuntimeException();
														}
												}
											}
										});  
							        }  
							      }).setNegativeButton("取消",  
							        new DialogInterface.OnClickListener() {  
							                
							          @Override  
							          public void onClick(DialogInterface dialog, int which) {  
							            // Each cancel button closes only the dialog whose
							            // DialogInterface it receives.
							            dialog.cancel();  
							          }  
							        }).show();
					        }
					}); 
						        
				builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {  
					          
					        @Override  
					        public void onClick(DialogInterface dialog, int which) {  
					        	builder.create().cancel();
					        }  
					      });
				builder.create().show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
  
}
