/*
 * Shows training videos or learning records fetched from the server, with the "flags" intent extra
 * choosing the endpoint, the title and the adapter mode. Records under "安全记录" are paged four rows
 * at a time as the user scrolls; every other flag loads the whole list in one unpaged request.
 * Tapping an unfinished video row asks GetPeriod for the daily limits, then shows a captcha
 * dialog, opens MyHuoCActivity, or asks for camera permission before opening MyHuoActivity,
 * according to the stored CheckMethod. Each launch registers a ProgressReceiver on
 * ACTION_REFRESH_ONE so that progress broadcasts rewrite that row's learned time. The list, page
 * and loading fields are shared by the network callbacks, the scroll listener and the receiver.
 */
package com.galnetra.safe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.adapter.TraceAdapter;
import com.galnetra.safe.fragment.Main2;
import com.galnetra.safe.model.SafeList;
import com.galnetra.safe.util.CodeUtil;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrontActivity extends Activity {
	
	private int recLen = 16;
	Timer timer = new Timer();
	/**
	 * Holds the generator that drew the captcha now on screen; the confirm handler compares the
	 * typed text against its getCode(), so it must be the same instance that made the visible
	 * bitmap.
	 */
	private CodeUtil codeUtil;
    /**
     * Last captcha text read from the input, trimmed; set on a tap in the field and read again
     * when the dialog is confirmed.
     */
    private String codeStr;
	TextView tv;
	/**
	 * The captcha dialog built most recently by getInfo.
	 */
	AlertDialog r_dialog;
	/**
	 * Created on the first request's onBefore and reused by every later request, so at most one
	 * loading dialog exists.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Adapter position of the last visible row, refreshed in onScrolled and read in
	 * onScrollStateChanged to detect that the bottom has been reached.
	 */
	private  int lastVisibleItem;

	private RecyclerView mRecyclerView;
	/**
	 * Backing rows handed to TraceAdapter at construction; responses append to it and the receiver
	 * edits rows in place, and nothing here ever clears it.
	 */
	ArrayList<SafeList> list;
	//创建适配器
	TraceAdapter mAdapter;
	private LinearLayoutManager linearLayoutManager;
	
	/**
	 * At most one receiver is registered at a time: registerReceiver unregisters the previous one
	 * before it registers a new one, and onDestroy unregisters the last.
	 */
	private ProgressReceiver mProgressRecevier;
	/**
	 * Static, so it is shared by every instance; it is set on each item click to the flags value
	 * and serves both as the broadcast action filter and as the value saved under "MoreReceiver".
	 */
	public static String ACTION_REFRESH_ONE;
	/**
	 * Endpoint chosen in onCreate from the flags extra and used by every getProject call.
	 */
	String url;
	/**
	 * page is the last page loaded successfully (0 means the list is unpaged); flag is handed to
	 * TraceAdapter, 2 for the two video lists and 1 for the three record lists.
	 */
	int page,flag;
	// a page is queued or on its way: the list asks for no other until it has come back
	boolean loading;
	/**
	 * Runs the delayed page load on the main thread; its queue is cleared in onDestroy.
	 */
	private Handler handler = new Handler();
	private Main2.PermissionListener mListener;//运行时权限申请监听器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt can
		// only supply the title layout after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_front);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// Adds this screen to MyApp, whose exit() is called when the server answers -2.
		MyApp.getInstance().addActivity(this);
		LinearLayout back = (LinearLayout) findViewById(R.id.title_back);
		TextView title=(TextView) findViewById(R.id.title_name);
		// Each branch sets url, the title and flag together; if the extra holds none of the five
		// values, url stays null and flag stays 0.
		if(getIntent().getStringExtra("flags").equals("岗前")){
			url = UrlUtil.PostList;
			 title.setText("岗前培训");
			 flag =2;
		}else if(getIntent().getStringExtra("flags").equals("违章")){
			url = UrlUtil.RulesList;
			 title.setText("违章培训");
			 flag =2;
		}else if(getIntent().getStringExtra("flags").equals("安全记录")){
			url = UrlUtil.SafeLog;
			title.setText("安全记录");
			flag =1;
		}else if(getIntent().getStringExtra("flags").equals("岗前记录")){
			url = UrlUtil.PostLog;
			title.setText("岗前记录");
			flag =1;
		}else if(getIntent().getStringExtra("flags").equals("违章记录")){
			url = UrlUtil.RulesLog;
			title.setText("违章记录");
			flag =1;
		}

		back.setOnClickListener(new View.OnClickListener() {//点击返回键
			public void onClick(View v) {
				FrontActivity.this.finish();
			}
		});
		// Runs after url and flag are set, because the first request and the adapter both read
		// them.
		initView(); 
		
	}
	public void initView() {
		list = new ArrayList<SafeList>();
		//找到recyclerView
		mRecyclerView = (RecyclerView) findViewById(R.id.moreone);
		// Only the safety record list starts at page 1 and sends paging headers; page 0 tells
		// getProject to fetch the whole list and tells the scroll listener there is nothing more
		// to load.
		if(getIntent().getStringExtra("flags").equals("安全记录")){
			page = 1;
			// The response handler calls mAdapter, which is assigned further down in this method,
			// so it depends on the response arriving after initView returns.
			getProject(page);
		}else{
			page = 0;
			getProject(page);
		}
		//设置管理器
		linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		//设置适配器
		mAdapter = new TraceAdapter(this,list,flag);
		mRecyclerView.setAdapter(mAdapter);


		// Rows in the three record lists are read-only and only show a toast; rows in the two
		// video lists either report that they are finished or go on to getOneInfo.
		mAdapter.setOnItemClickListener(new TraceAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (getIntent().getStringExtra("flags").equals("安全记录")) {
					Toast.makeText(FrontActivity.this, "只用来查看学习记录", Toast.LENGTH_SHORT).show();
				}else if(getIntent().getStringExtra("flags").equals("岗前记录")){
					Toast.makeText(FrontActivity.this, "只用来查看学习记录", Toast.LENGTH_SHORT).show();
				}else if(getIntent().getStringExtra("flags").equals("违章记录")){
					Toast.makeText(FrontActivity.this, "只用来查看学习记录", Toast.LENGTH_SHORT).show();
				}else if(getIntent().getStringExtra("flags").equals("岗前")){
					//把广播接收的动作回调放在点击监听后，做到每次需要时给值
					ACTION_REFRESH_ONE = "岗前";
					// The adapter has no header row, so its position is the list index.
					Log.e("===position",list.get(position).getLearnTimeLen()+"=="+list.get(position).getTotalTimeLen()+"=="+position);
					// Completion is a text comparison of the two strings, so learned "300" against
					// total "300" counts as finished, while "120" against "300" calls getOneInfo.
					if(TextUtils.equals(list.get(position).getLearnTimeLen(),list.get(position).getTotalTimeLen())){
						Toast.makeText(FrontActivity.this, "该视频已经学完", Toast.LENGTH_SHORT).show();
					}else{
						getOneInfo(list.get(position).getStuPlanId(), list.get(position).getLearnTimeLen(), list.get(position).getTotalTimeLen(),position);
					}
				}else if(getIntent().getStringExtra("flags").equals("违章")){
					//把广播接收的动作回调放在点击监听后，每次需要时给值
					ACTION_REFRESH_ONE = "违章";
					Log.e("===position",list.get(position).getLearnTimeLen()+"=="+list.get(position).getTotalTimeLen());

					if(TextUtils.equals(list.get(position).getLearnTimeLen(),list.get(position).getTotalTimeLen())){
						Toast.makeText(FrontActivity.this, "该视频已经学完", Toast.LENGTH_SHORT).show();
					}else{
						getOneInfo(list.get(position).getStuPlanId(), list.get(position).getLearnTimeLen(), list.get(position).getTotalTimeLen(),position);
					}
				}
			}
		});
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Paging stops once the local list size equals the "records3" count saved from the
				// last paged response (the comparison is on strings), and an unpaged list (page 0)
				// is complete already.
				if(page==0||String.valueOf(list.size()).equals(SPUtil.getString(FrontActivity.this,"records3"))){//给分页设置上限
					//不在执行任何操作，因为已经完成加载
					mAdapter.changeMoreStatus(TraceAdapter.NO_MORE_DATA);
					return;
				}
				// A new page is requested only when scrolling has stopped, the last visible row
				// is the adapter's final row and no page is on its way; the 2.5 second delay keeps
				// the loading footer visible, and page is incremented when the page has come back.
				if(!loading&&newState == RecyclerView.SCROLL_STATE_IDLE&&lastVisibleItem +1 ==mAdapter.getItemCount()){
					mAdapter.changeMoreStatus(TraceAdapter.LOADING_MORE);
					loading = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getProject(page + 1);
						}
					}, 2500);
				}
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Kept current on every scroll so the idle-state check sees the final position
				// once scrolling stops.
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
			}
		});
	}
	/**
	 * Loads one page, or the whole list when page is 0, and appends its rows to list; the page
	 * field advances and loading clears only through these callbacks.
	 */
	public void getProject(int page){
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		// Paged requests carry curPage and a fixed pageSize of 4 as headers; an unpaged request
		// sends no headers.
		if (page!=0){
			headers.put("curPage", String.valueOf(page));
			headers.put("pageSize","4");
		}
		// The saved login token goes with every list request.
		NetUtils.getDataFromServerByJsonHeader(this, url, headers, SPUtil.getString(FrontActivity.this, "token"), new StringCallback() {
			@Override
			public void onBefore(Request request, int id) {
				super.onBefore(request, id);
				//显示加载动画
				if(loadingDialog == null){
					loadingDialog = new LoadingDialog(FrontActivity.this);
				}
				loadingDialog.show();
			}

			@Override
			public void onError(Call call, Exception e, int i) {
				// On a network failure the page field is left unchanged, so the next scroll to the
				// bottom asks for the same page again once loading is false.
				LogUtils.showLog("科一失败>>"+e.getMessage());
				ToastUtils.showNetErrorToast(FrontActivity.this);
				loadingDialog.dismiss();
				loading = false;
			}

			@Override
			public void onResponse(String resp, int i) {
				LogUtils.showLog("科一成功>>"+resp);


				try {
					JSONObject json = new JSONObject(resp);
					// optInt returns 0 when "result" is absent, so a response without that field
					// is treated as a success.
					int res = json.optInt("result");
					if (res>=0){
						String data = json.optString("data");
						Log.e("data", data);
						String stuPlanId,planTime,courseCode,courseName,totalTimeLen,learnTimeLen,vu;
						SafeList safe;
						if (page !=0){
							// A paged response carries an object with "rows" and "records"; an
							// unpaged one carries the row array directly as "data".
							JSONObject dataJson = new JSONObject(data);
							// The parameter shadows the field; the field is moved to the requested
							// page only here, after a successful response has parsed, so each
							// failure leaves it where it was.
							FrontActivity.this.page = page;
							String rows = dataJson.optString("rows");
							Log.e("系统==rows",rows+"===");
							if(rows!=null && !rows.equals("") && !rows.equals("[]")){
								// getString throws on any row missing one of the seven keys, and
								// the empty catch then drops that row and the rest of the page,
								// keeping the rows added before it.
								try {
									JSONArray array1 = new JSONArray(rows);
									for (int k = 0; k < array1.length(); k++) {
										JSONObject item = (JSONObject) array1.get(k);
										stuPlanId = item.getString("StuPlanId");
										planTime = item.getString("PlanTime");
										courseCode = item.getString("CourseCode");
										courseName = item.getString("CourseName");
										totalTimeLen = item.getString("TotalTimeLen");
										learnTimeLen = item.getString("LearnTimeLen");
										vu = item.getString("VU");

										//取出封装好的类存放在list集合里面
										safe = new SafeList(stuPlanId, planTime,courseCode,courseName,totalTimeLen,learnTimeLen,vu);
										list.add(safe);
									}
								} catch (Exception e) {
								}
								// The total is saved as text for the scroll listener's check: with
								// records "10" and pages of 4, the list grows to 4, 8 and then 10,
								// and at 10 it equals "10" and paging stops.
								SPUtil.putString(FrontActivity.this,"records3",dataJson.optString("records"));

								// The first page refreshes the whole adapter; each later page goes
								// through addMoreItem with a footer state, which is NO_MORE_DATA
								// when the page came back empty.
								if (page==1){
									mAdapter.notifyDataSetChanged();
								}else {
									mAdapter.addMoreItem(list,TraceAdapter.PULLUP_LOAD_MORE);
								}
							}else if (page==1){
								mAdapter.notifyDataSetChanged();
							}else {
								mAdapter.addMoreItem(list,TraceAdapter.NO_MORE_DATA);
							}

						}else {							
							// An unpaged list with no rows closes the screen and tells the user
							// there are no training videos.
							if(data!=null && !data.equals("") && !data.equals("[]")){
								try {
									JSONArray array2 = new JSONArray(data);
									for (int i1 = 0; i1 < array2.length(); i1++) {
										JSONObject item = (JSONObject) array2.get(i1);
										stuPlanId = item.getString("StuPlanId");
										planTime = item.getString("PlanTime");
										courseCode = item.getString("CourseCode");
										courseName = item.getString("CourseName");
										totalTimeLen = item.getString("TotalTimeLen");
										learnTimeLen = item.getString("LearnTimeLen");
										vu = item.getString("VU");
			
										//取出封装好的类存放在list集合里面
										safe = new SafeList(stuPlanId, planTime, courseCode,courseName,totalTimeLen,learnTimeLen,vu);
										list.add(safe);
									}
								} catch (Exception e) {
			
								}
								mAdapter.notifyDataSetChanged();
							}else{
								FrontActivity.this.finish();
								Toast.makeText(FrontActivity.this, "暂无培训视频", Toast.LENGTH_SHORT).show();

							}
						}
					}else if (res ==-2){
						ToastUtils.showToast(FrontActivity.this,json.optString("msg"));
						// -2 sends the user to LoginActivity in a new task, then calls MyApp
						// exit() and finishes this screen.
						Intent intent=new Intent(FrontActivity.this,LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						MyApp.getInstance().exit();
						FrontActivity.this.finish();
					}else{
						// Any other negative result shows the server message and closes the
						// screen.
						ToastUtils.showToast(FrontActivity.this,json.optString("msg"));
						FrontActivity.this.finish();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					loading = false;
				}
			}
		});
	}
	/**
	 * Asks GetPeriod about one video and, when neither the daily limit nor the video is used up,
	 * hands off to the check step chosen by CheckMethod; looked and total are the row's strings
	 * and must hold integers.
	 */
	public void getOneInfo(String vid, final String looked, String total, final int position) {
				LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
				headers.put("vid",vid);

		NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.GetPeriod, headers,
				SPUtil.getString(FrontActivity.this, "token"), new StringCallback() {
			@Override
			public void onBefore(Request request, int id) {
				super.onBefore(request, id);
				//显示加载动画
				if(loadingDialog == null){
					loadingDialog = new LoadingDialog(FrontActivity.this);
				}
				loadingDialog.show();
			}

			@Override
					public void onError(Call call, Exception e, int i) {
						LogUtils.showLog("视频信息失败>>"+e.getMessage());
						ToastUtils.showNetErrorToast(FrontActivity.this);
						// This request never sets loading, so an error here leaves paging alone.
						loadingDialog.dismiss();
					}

					@Override
					public void onResponse(String resp, int i) {
						LogUtils.showLog("视频信息成功>>"+resp);


						try {
							JSONObject json = new JSONObject(resp);
							int res = json.optInt("result");
							if (res>=0){
								String data = json.optString("data");
								JSONObject dataJson = new JSONObject(data);
								int videoLearnLen = dataJson.optInt("VideoLearnLen");
								int dayLearnLen = dataJson.optInt("DayLearnLen");
								int dayLimitLen = dataJson.optInt("DayLimitLen");
								// getInt throws if MinTimeLen is absent; the catch below then just
								// prints the error, and no screen is opened.
								SPUtil.putInt(FrontActivity.this,"MinTimeLen",dataJson.getInt("MinTimeLen"));
								SPUtil.putString(FrontActivity.this,"CheckMethod",dataJson.optString("CheckMethod"));
								// remainTime is what is left of today's allowance and len2 is what
								// is left of this video: with DayLimitLen 3600, DayLearnLen 3000,
								// total 1800 and looked 1200, both are 600.
								int remainTime = dayLimitLen-dayLearnLen;
								int len = Integer.valueOf(looked);
								int len1 = Integer.valueOf(total);
								int len2 = len1-len;
								// The daily limit is checked before completion, so a finished
								// video with the day used up reports the limit.
								if(dayLearnLen>=dayLimitLen){
									ToastUtils.showToast(FrontActivity.this,"今天学习达到上限");
								}else{
									// Completion here uses the server's VideoLearnLen against the
									// row's total, not the row's learned time.
									if (videoLearnLen ==len1){
										ToastUtils.showToast(FrontActivity.this,"该视频已经学完");
									}else{
										// The CheckMethod value is read back from preferences
										// straight after being stored from this response, so the
										// two always match here. 1 means captcha sign-in, 2 opens
										// MyHuoCActivity, and 3 opens MyHuoActivity once the camera
										// permission is granted.
										String CheckMethod = SPUtil.getString(FrontActivity.this, "CheckMethod");
										if (CheckMethod.equals("1")){
											if(remainTime<=len2){
												getInfo(videoLearnLen,list.get(position).getVu(), vid,position,"1",remainTime,list.get(position).getCourseName());
											}else{
												getInfo(videoLearnLen,list.get(position).getVu(), vid,position, "1",remainTime,list.get(position).getCourseName());
											}
											//记录当前的广播动作
											SPUtil.putString(FrontActivity.this, "MoreReceiver", ACTION_REFRESH_ONE);

										}else if (CheckMethod.equals("2")){
											if(remainTime<=len2){
												// When the rest of today's allowance covers no more
												// than the rest of the video, MyHuoCActivity gets
												// flag "1", otherwise "2"; in the example above 600
												// <= 600 gives "1".
												getInfoPai(videoLearnLen,list.get(position).getVu(), vid,position, "1",remainTime);
												SPUtil.putString(FrontActivity.this,"videotitle",list.get(position).getCourseName());
											}else{
												getInfoPai(videoLearnLen,list.get(position).getVu(), vid,position, "2",remainTime);
												SPUtil.putString(FrontActivity.this,"videotitle",list.get(position).getCourseName());

											}
											SPUtil.putString(FrontActivity.this, "MoreReceiver", ACTION_REFRESH_ONE);
										}
										else if (CheckMethod.equals("3")){

											takePhotoForCamera(videoLearnLen,list.get(position).getVu(), vid,position, "1",remainTime);
											SPUtil.putString(FrontActivity.this,"videotitle",list.get(position).getCourseName());
											SPUtil.putString(FrontActivity.this, "MoreReceiver", ACTION_REFRESH_ONE);

										}
									}
								}

							}else if (res ==-2){
								ToastUtils.showToast(FrontActivity.this,json.optString("msg"));
								Intent intent=new Intent(FrontActivity.this,LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								MyApp.getInstance().exit();
								FrontActivity.this.finish();
							}else{
								ToastUtils.showToast(FrontActivity.this,json.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}finally {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					}
				} );
	}
	/**
	 * Opens MyHuoActivity only after camera and storage access are all granted, either at once or
	 * in the system dialog; a denial does nothing. The flag parameter shadows the field of the
	 * same name, and order carries remainTime.
	 */
	private void takePhotoForCamera(final int looked,final String vuid, final String vid, final int position, final String flag, final int order) {
		requestRuntimePermission(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Main2.PermissionListener() {
			@Override
			public void onGranted() {
				Intent inte = new Intent(FrontActivity.this,MyHuoActivity.class);
				inte.putExtra("vuid", vuid);
				inte.putExtra("p_position", position);
				inte.putExtra("looked", looked);
				inte.putExtra("vid", vid);
				inte.putExtra("flag", flag);
				inte.putExtra("order", order);
				startActivity(inte);
				// The starting position is saved before registerReceiver, alongside the launch
				// extras, as getInfoPai and getInfo also do.
				SPUtil.putInt(FrontActivity.this,"lookedstart",looked);
				Log.e("===shijain", order+"="+looked);
				registerReceiver();

				}
			@Override
			public void onDenied(List<String> deniedPermission) {

			}
		});

	}
	/**
	 * Opens MyHuoCActivity at once with the row's video ids, list position, starting position,
	 * flag and remaining daily allowance, then listens for progress on that row.
	 */
	public void getInfoPai(int looked,String vuid,String vid,int position,String flag,int order){
		Intent inte = new Intent(FrontActivity.this,MyHuoCActivity.class);
		inte.putExtra("vuid", vuid);
		inte.putExtra("p_position", position);
		inte.putExtra("looked", looked);
		inte.putExtra("vid", vid);
		inte.putExtra("flag", flag);
		inte.putExtra("order", order);
		startActivity(inte);
		SPUtil.putInt(FrontActivity.this,"lookedstart",looked);
		Log.e("===shijain", order+"="+looked);
		registerReceiver();
	}
	/**
	 * This shows a captcha dialog; only a matching code (compared case-insensitively) opens a
	 * player (DHPlay0Activity). The CheckTimeLen preference chooses the settings: "0" plain, "1"
	 * with a random TimeLenFlag, and "min-max" a fixed or random checkpoint.
	 */
	public void getInfo(int looked,String vuid,String vid,int position,String flag,int order,String title){
		View view = LayoutInflater.from(FrontActivity.this).inflate(R.layout.activity_code, null);
		final EditText et = (EditText) view.findViewById(R.id.et);
		tv = (TextView) view.findViewById(R.id.textView);
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		// 显示验证码图片
		codeUtil = CodeUtil.getInstance();
		Bitmap bitmap = codeUtil.createBitmap();
		image.setImageBitmap(bitmap);
		// 点击刷新其他验证码
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				codeUtil = CodeUtil.getInstance();
				Bitmap bitmap = codeUtil.createBitmap();
				image.setImageBitmap(bitmap);
			}
		});
		// Only a tap in the field records the text here; the confirm handler reads the field
		// again, so this value is not needed for the check.
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				codeStr = et.getText().toString().trim();
				Log.e("codeStr", codeStr);
			}
		});
		AlertDialog.Builder builder=new AlertDialog.Builder(FrontActivity.this, android.R.style.Theme_Holo_Light_Dialog);
		builder.setTitle("学习签到");
		builder.setIcon(R.drawable.ic_launcher);
		// Builder buttons close the dialog once this handler returns, so after a wrong code the
		// user has to tap the row again to get a new captcha.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				codeStr = et.getText().toString().trim();
				String code = codeUtil.getCode();
				Log.e("===code", code+"do"+codeStr);
				// 判断验证
				if (code.equalsIgnoreCase(codeStr)) {
					dialog.dismiss();
					timer.cancel();	
					// CheckPos is reset to 0 and the start position saved before any player is
					// opened.
					SPUtil.putInt(FrontActivity.this, "lookedstart", looked);
					SPUtil.putInt(FrontActivity.this, "CheckPos", 0);
					if (SPUtil.getString(FrontActivity.this, "CheckTimeLen").equals("0")){
        				Intent itt = new Intent(FrontActivity.this, DHPlay0Activity.class);
        				itt.putExtra("vuid", vuid);
        				itt.putExtra("p_position", position);
        				itt.putExtra("looked", looked);
        				itt.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
        				itt.putExtra("vid", vid);
        				itt.putExtra("flag", flag);
        				itt.putExtra("order", order);
        				itt.putExtra("videotitle", title);
        				startActivity(itt);
						Log.e("===Play0Activity", order+"="+looked);

        				registerReceiver();

        			}else{
    				if (SPUtil.getString(FrontActivity.this, "CheckTimeLen").equals("1")){
						// nextInt(2) gives 0 or 1, so TimeLenFlag is 3 or 4; it is saved to
						// preferences with mode_flag 1 rather than sent as an extra.
						int TimeLenFlag = new Random().nextInt(2)+3;

						Intent itt = new Intent(FrontActivity.this, DHPlay0Activity.class);
						itt.putExtra("vuid", vuid);
						itt.putExtra("p_position", position);
						itt.putExtra("looked", looked);
						itt.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
						itt.putExtra("vid", vid);
						itt.putExtra("flag", flag);
						itt.putExtra("order", order);
				        itt.putExtra("videotitle", title);

						startActivity(itt);

						SPUtil.putInt(FrontActivity.this,"looked_flag_more",looked);
						SPUtil.putInt(FrontActivity.this,"mode_flag",1);
						SPUtil.putInt(FrontActivity.this,"TimeLenFlag",TimeLenFlag);
						registerReceiver();
					}
				else{	    						
        				
		    		// Any value other than "0" and "1" must hold a '-': "5-9" splits into minLen
		    		// "5" and maxLen "9".
		    		String CheckTimeLen = SPUtil.getString(FrontActivity.this, "CheckTimeLen");
		    		String minLen = CheckTimeLen.substring(0,CheckTimeLen.indexOf("-"));
		    		String maxLen = CheckTimeLen.substring(CheckTimeLen.indexOf("-")+1, CheckTimeLen.length());
		    		Log.e("字符", "n"+minLen+"====m"+maxLen);
		    		// Equal bounds mean a fixed checkpoint, saved under TimeLenFlag as a string.
		    		if(minLen.equals(maxLen)){
		    			SPUtil.putString(FrontActivity.this,"TimeLenFlag",minLen);
		    			Intent ite = new Intent(FrontActivity.this, DHPlay0Activity.class);
		    			ite.putExtra("vuid", vuid);
		    			ite.putExtra("p_position", position);
		    			ite.putExtra("looked", looked);
		    			ite.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
		    			ite.putExtra("vid", vid);
		    			ite.putExtra("flag", flag);
		    			ite.putExtra("order", order);
				        ite.putExtra("videotitle", title);

		    			startActivity(ite);
		    			SPUtil.putInt(FrontActivity.this,"looked_flag_more",looked);

		    			registerReceiver();
		    		}else {
		    			Random rand = new Random();
		    			// nextInt(max - min + 1) + min gives an inclusive range: for "5-9",
		    			// nextInt(5) yields 0 to 4, so randomNum is 5 to 9.
		    			int randomNum = rand.nextInt(Integer.valueOf(maxLen)-Integer.valueOf(minLen)+1) + Integer.valueOf(minLen);
		    			Intent ite = new Intent(FrontActivity.this, DHPlay0Activity.class);
		    			ite.putExtra("vuid", vuid);
		    			ite.putExtra("p_position", position);
		    			ite.putExtra("looked", looked);
		    			ite.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
		    			ite.putExtra("vid", vid);
		    			ite.putExtra("flag", flag);
		    			ite.putExtra("order", order);
		    			ite.putExtra("videotitle", title);
		    			// The random checkpoint and mode 2 go to the player as extras and are also
		    			// saved under random_flag_more.
		    			ite.putExtra("random_flag", randomNum);
		    			ite.putExtra("mode_flag", 2);
		    			startActivity(ite);
		    			SPUtil.putInt(FrontActivity.this,"random_flag_more",randomNum);
		    			SPUtil.putInt(FrontActivity.this,"looked_flag_more",looked);
		    			registerReceiver();
		    		}

    					}
    				}
				} else {
					// A non-empty wrong code only shows an error; an empty one shows a prompt and
					// dismisses.
					if (codeStr != null && !TextUtils.isEmpty(codeStr)) {
						Toast.makeText(FrontActivity.this, "验证码错误",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(FrontActivity.this, "请输入验证码",Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}
			}
		});
		// 取消
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		r_dialog=builder.create();
		// The transparent window background lets the dialog layout draw its own background.
		r_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		r_dialog.show();
	}
	//注册广播接收器
		private void registerReceiver() {
			//①创建广播接收器，先注销上一个
			if (mProgressRecevier != null) {
				// The action may differ between launches ("岗前" or "违章"), so the old receiver is
				// removed before a new one is registered with the current action.
				unregisterReceiver(mProgressRecevier);
			}
			mProgressRecevier = new ProgressReceiver();
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(ACTION_REFRESH_ONE);
			//②注册一个广播接收器
			registerReceiver(mProgressRecevier, mFilter);
		}
		/**
		 * 自定义广播来刷新某一条数据
		 */
		private class ProgressReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				//刷新某一条数据
				String action = intent.getAction();
				// The action is compared again with the current static value, which may have
				// changed since this receiver was registered.
				if (action.equals(ACTION_REFRESH_ONE)) {
					int part = intent.getIntExtra("progress",0);
					Log.e("===Front广播",  "=="+"a"+part/60);
					int pos = intent.getIntExtra("p_position",0);
					// Broadcasts whose p_position lies outside the list are ignored.
					if (pos < 0 || pos >= list.size()) {
						return;
					}
					// progress becomes the row's learned time as text (0 when the extra is
					// absent), so the completion check on the next tap sees the new value.
					list.get(pos).setLearnTimeLen(String.valueOf(part));
					mAdapter.notifyDataSetChanged();
					// The latest progress value is also saved under now_length.
					SPUtil.putInt(FrontActivity.this, "now_length", part);
				}
			}
		}
		/**
		 * 运行时权限申请
		 */
		public void requestRuntimePermission(String[] permissions, Main2.PermissionListener listener) {
			// The listener is kept in a field so that onRequestPermissionsResult can reach it; only
			// the most recent request's listener is kept.
			mListener = listener;
			//待申请的权限集合
			List<String> permissionList = new ArrayList<>();
			for (String permission : permissions) {
				// Only the permissions not yet granted are requested.
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(permission);
				}
			}
			//判断权限集合是否为空
			if (!permissionList.isEmpty()) {
				//转化为数组
				ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]), 1);
			} else {
				//已经全部授权
				mListener.onGranted();
			}
		}
		//2.重写来判断是否授权
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Only request code 1, the one requestRuntimePermission uses, is handled; an empty
			// grantResults, as from an interrupted request, calls neither callback.
			if (requestCode == 1) {
				if (grantResults.length > 0) {
					List<String> deniedPermissions =new ArrayList<>();
					// permissions and grantResults are parallel arrays, so index i pairs each
					// permission with its result.
					for (int i = 0; i <grantResults.length; i++) {
						int grantResult =grantResults[i];
						String permission =permissions[i];
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							deniedPermissions.add(permission);
						}
					}

					if (deniedPermissions.isEmpty()) {
						//全部授权成功
						mListener.onGranted();
					} else {
						//有权限在未被同意
						mListener.onDenied(deniedPermissions);
					}
				}
			}
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (mProgressRecevier != null) {
				//销毁广播接收器
				unregisterReceiver(mProgressRecevier);
			}
			// Cancelling the timer here is final for this instance, since a cancelled Timer takes
			// no new tasks.
			timer.cancel();
			// a load still queued would go out for a screen that is gone
			handler.removeCallbacksAndMessages(null);
		}
		/**
		 * 运行时权限处理监听器
		 */
		public interface PermissionListener {
			void onGranted();

			void onDenied(List<String> deniedPermission);
		}
	}
