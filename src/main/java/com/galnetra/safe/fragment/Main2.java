/*
 * Shows a refreshable list of study-plan entries, built either from JSON cached under "listdata"
 * or fresh from the SafeList endpoint, and runs a check before a chosen video is played. A tap
 * first checks the entry locally, then asks the GetPeriod endpoint for daily limits and the check
 * method. It then routes to a captcha dialog (getInfo), a photo activity (getInfoPai) or a
 * permission-gated camera activity (takePhotoForCamera). Each route starts another activity with
 * the same extras (vuid, p_position, looked, vid, flag, order) and then calls registerReceiver, so
 * ProgressReceiver can write returned progress back into list at p_position. State is shared
 * through SPUtil preferences, including the token, the cached list, CheckMethod, CheckTimeLen and
 * lookedstart, and onDestroy releases the timer and receiver.
 */
package com.galnetra.safe.fragment;

import android.Manifest;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.LoginActivity;
import com.galnetra.safe.activity.MyHuoActivity;
import com.galnetra.safe.activity.MyHuoCActivity;
import com.galnetra.safe.activity.PayActivity;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.adapter.TraceListAdapter;
import com.galnetra.safe.model.SafeList;
import com.galnetra.safe.util.CodeUtil;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.galnetra.safe.widge.RefreshListView;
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

/**
 * Implements the RefreshListView pull-to-refresh callback; onReflash reloads the list from the
 * server.
 */
public class Main2 extends Fragment implements RefreshListView.IReflashListener{
	View view;
	TraceListAdapter adapter;
	/**
	 * Backing data for adapter; it is cleared and refilled in place, so the adapter keeps the same
	 * list reference.
	 */
	ArrayList<SafeList> list;
	RefreshListView listView;
	/**
	 * Holds whichever dialog was built last, either the captcha dialog from getInfo or the
	 * course-purchase dialog from getOneInfo.
	 */
	AlertDialog r_dialog;
	private LoadingDialog loadingDialog;
	boolean hasSkin=true;
	/**
	 * Set by requestRuntimePermission and called from onRequestPermissionsResult, so only the most
	 * recent request gets an answer.
	 */
	private Main2.PermissionListener mListener;
	/**
	 * Broadcast action that ProgressReceiver filters on; it is also stored under "MoreReceiver"
	 * once a checking screen is chosen.
	 */
	public static String ACTION_REFRESH_ONE = "安全培训";
	private ProgressReceiver mProgressRecevier;
	Context context;
	/**
	 * Captcha source; getInfo draws bitmaps from it and reads getCode back when the dialog is
	 * confirmed.
	 */
	private CodeUtil codeUtil;
	private String codeStr;
	TextView tv;
	private int recLen = 16;
	/**
	 * Cancelled both when a captcha is accepted and in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Inflates without a parent and keeps the hosting activity as the context for dialogs, intents
	 * and receiver registration, then fills the list.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_2, null);
		context=getActivity();
		initView();
		return view;
	}
	/**
	 * When the "main_flag" preference is "1", getProject runs once and the flag becomes "2", so
	 * later creations rebuild the list from the cached "listdata" JSON instead of the network.
	 */
	public void initView(){
		listView=view.findViewById(R.id.list);
		list=new ArrayList<SafeList>();
		adapter=new TraceListAdapter(getActivity(), list);


		if(SPUtil.getString(getActivity(), "main_flag").equals("1")){
			getProject();
			SPUtil.putString(getActivity(), "main_flag", "2");
		}else{
			// Parses the cache the same way getProject parses a fresh response; if a key is
			// missing or the JSON is malformed, the exception is swallowed and the entries added
			// before it stay in list.
			list.clear();
			try {

				JSONArray myJsonArray2 = new JSONArray(SPUtil.getString(getActivity(),"listdata"));//打印出结构

				Log.e("====",SPUtil.getString(getActivity(),"listdata")+list.size());
				for (int i = 0; i < myJsonArray2.length(); i++) {
					JSONObject p = (JSONObject) myJsonArray2.get(i);
					String StuPlanId = p.getString("StuPlanId");//获取某项的值
					String PlanTime = p.getString("PlanTime");//获取某项的值
					String CourseCode = p.getString("CourseCode");//获取某项的值
					String CourseName = p.getString("CourseName");//获取某项的值
					String TotalTimeLen = p.getString("TotalTimeLen");//获取某项的值
					String LearnTimeLen = p.getString("LearnTimeLen");//获取某项的值
					String VU = p.getString("VU");//获取某项的值
					list.add(new SafeList(StuPlanId,PlanTime,CourseCode,
							CourseName,TotalTimeLen,LearnTimeLen,VU));

				}
				adapter.notifyDataSetChanged();
				Log.e("====",SPUtil.getString(getActivity(),"listdata")+list.size());
			} catch (Exception e) {
			}
		}

		// On the network path the list is still empty here; onResponse fills it later and notifies
		// the adapter.
		listView.setAdapter(adapter);
		listView.setIReflashListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
									final int position, long arg3) {
				Log.e("===position",position+"===");
				// Positions from the list view are one past the matching list index, so position 3
				// reads list.get(2). An entry counts as finished when its learned and total
				// lengths are equal strings, such as "300" and "300"; only unfinished entries go
				// to getOneInfo with the zero-based index.
				if(TextUtils.equals(list.get(position-1).getLearnTimeLen(),list.get(position-1).getTotalTimeLen())){
					Toast.makeText(getActivity(), "该视频已经学完", Toast.LENGTH_SHORT).show();
				}else{

					getOneInfo(list.get(position-1).getStuPlanId(),list.get(position-1).getLearnTimeLen(),list.get(position-1).getTotalTimeLen(),position-1);
				}
			}
		});

	}
	 /**
	  * Receives progress from the launched activity: "p_position" names the list index and
	  * "progress" the new learned length, which replaces that entry's LearnTimeLen and is also
	  * saved as "now_length". Both extras default to 0 when absent, and indexes outside the list
	  * are ignored.
	  */
	 private class ProgressReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_REFRESH_ONE)) {
					int progress = intent.getIntExtra("progress", 0);
					int position = intent.getIntExtra("p_position", 0);
					if (position < 0 || position >= list.size()) {
						return;
					}
					list.get(position).setLearnTimeLen(String.valueOf(progress));
					adapter.notifyDataSetChanged();
					SPUtil.putInt(getActivity(), "now_length", progress);
				}
			}
		}

	/**
	 * Waits two seconds on the main thread before reloading; reflashComplete runs right after
	 * getProject starts its request, not when the response arrives.
	 */
	@Override
	public void onReflash() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getProject();
				listView.reflashComplete();
			}
		}, 2000);
	}

	/**
	 * Sends an empty parameter map with the stored token to the SafeList endpoint; onBefore shows
	 * one loading dialog that is created lazily and shared with getOneInfo.
	 */
	public void getProject(){
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		NetUtils.getDataFromServerByJsonHeader(getActivity(), UrlUtil.SafeList, params,
				SPUtil.getString(getActivity(), "token"),
				new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request,  id);
						//弹出一个dialog
						if (loadingDialog==null) {
							loadingDialog=new LoadingDialog(getActivity());
						}
						loadingDialog.show();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						LogUtils.showLog("科一失败>>" + e.getMessage());
						ToastUtils.showNetErrorToast(getActivity());
						loadingDialog.dismiss();
					}

					@Override
					public void onResponse(String response, int id) {
						LogUtils.showLog("科一成功>>" + response);
						try {
							JSONObject json = new JSONObject(response);
							int result = json.optInt("result");
							// A negative result is an error: -2 shows the message, opens
							// LoginActivity, exits through MyApp and finishes this activity, while
							// any other negative code only shows the message.
							if (result < 0) {

								if (result == -2) {
									ToastUtils.showToast(getActivity(), json.optString("msg"));
									Intent i = new Intent(getActivity(), LoginActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
									MyApp.getInstance().exit();
									getActivity().finish();
								} else {
									ToastUtils.showToast(getActivity(), json.optString("msg"));
								}
							} else {
								// The raw data string is cached under "listdata" before parsing,
								// which is what initView reads on later creations.
								String data = json.optString("data");
								SPUtil.putString(getActivity(),"listdata",data);
								list.clear();

									try {

										JSONArray myJsonArray2 = new JSONArray(data);//打印出结构
										for (int i = 0; i < myJsonArray2.length(); i++) {
											JSONObject p = (JSONObject) myJsonArray2.get(i);
											String StuPlanId = p.getString("StuPlanId");//获取某项的值
											String PlanTime = p.getString("PlanTime");//获取某项的值
											String CourseCode = p.getString("CourseCode");//获取某项的值
											String CourseName = p.getString("CourseName");//获取某项的值
											String TotalTimeLen = p.getString("TotalTimeLen");//获取某项的值
											String LearnTimeLen = p.getString("LearnTimeLen");//获取某项的值
											String VU = p.getString("VU");//获取某项的值
											list.add(new SafeList(StuPlanId,PlanTime,CourseCode,
													CourseName,TotalTimeLen,LearnTimeLen,VU));

										}
									} catch (Exception e) {
									}

								adapter.notifyDataSetChanged();


							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					}
				});
	}
	/**
	 * Fetches period data for one video id and decides whether and how playback may start;
	 * learnTimeLen and totalTimeLen are the entry's own strings and pos is its index in list.
	 */
	public void getOneInfo(final String vid, final String learnTimeLen, final String totalTimeLen, final int pos){
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("vid", vid);
		NetUtils.getDataFromServerByJsonHeader(getActivity(), UrlUtil.GetPeriod, params,
				SPUtil.getString(getActivity(), "token"),
				new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request,  id);
						//弹出一个dialog
						if (loadingDialog==null) {
							loadingDialog=new LoadingDialog(getActivity());
						}
						loadingDialog.show();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						LogUtils.showLog("视频信息失败>>" + e.getMessage());
						ToastUtils.showNetErrorToast(getActivity());
						loadingDialog.dismiss();
					}

					@Override
					public void onResponse(String response, int id) {
						LogUtils.showLog("视频信息成功>>" + response);
						try {
							JSONObject json = new JSONObject(response);
							int result = json.optInt("result");
							// Result 10 carries study data; -2 forces a new login as in
							// getProject; other non-negative results show a fixed course-purchase
							// dialog that leads to PayActivity; remaining negatives show the
							// server message.
							if(result==10){
								String data = json.optString("data");
								JSONObject myJsonObject2 = new JSONObject(data);
								int videoLearnLen=myJsonObject2.optInt("VideoLearnLen");
								int DayLearnLen = myJsonObject2.optInt("DayLearnLen");
								int DayLimitLen = myJsonObject2.optInt("DayLimitLen");

								// Unlike the opt calls around it, getInt throws when MinTimeLen is
								// absent, which jumps to the catch so no screen is started.
								SPUtil.putInt(getActivity(), "MinTimeLen", myJsonObject2.getInt("MinTimeLen"));
								SPUtil.putString(getActivity(),"CheckMethod",myJsonObject2.optString("CheckMethod"));

								// length is what remains of today's allowance and length_all what
								// remains of this video. With a limit of 3600, 1200 learned today,
								// a total of 1500 and 600 watched, length is 2400 and length_all
								// is 900.
								int length=DayLimitLen-DayLearnLen;//未看的时间长度
								int looked=Integer.valueOf(learnTimeLen);//已看时间长度
								int total_int=Integer.valueOf(totalTimeLen);//总时间长度
								int length_all=total_int-looked;//视频未看完整时间长度
								// The daily check comes first; the completion check then compares
								// the server's VideoLearnLen, not the list entry, against the
								// total.
								if(DayLearnLen>=DayLimitLen){
										ToastUtils.showToast(getActivity(), "今天学习达到上限");
									}else{
									  if(videoLearnLen==total_int){
											ToastUtils.showToast(getActivity(), "该视频已经学完");
									  }else{
										  //目前认证方式选择
										String med=SPUtil.getString(context, "CheckMethod");
										SPUtil.putInt(getActivity(), "day_len", DayLearnLen);
										SPUtil.putInt(getActivity(), "day_limit", DayLimitLen);
										SPUtil.putInt(getActivity(), "video_len", videoLearnLen);
										  if(med.equals("1")){
											  //扫脸验证
											  if(length<=length_all){
												  if(Integer.valueOf(learnTimeLen)==0){
											  		getInfo(videoLearnLen,list.get(pos).getVu(),vid,pos,"1",length,list.get(pos).getCourseName());//已看，未看完全部，视频id，position
										  		    }else{

											  		getInfo(videoLearnLen,list.get(pos).getVu(),vid,pos,"1",length,list.get(pos).getCourseName());//已看，未看完一部分，视频id，position
										  	      }
											  }else{

												  getInfo(videoLearnLen,list.get(pos).getVu(),vid,pos,"2",length,list.get(pos).getCourseName());//已看，未看完一部分，视频id，position

										    }
											  // Stored after the captcha dialog is shown, so the
											  // key holds the action this fragment listens on once
											  // a player starts.
											  SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
										  }else if(med.equals("2")){
											  //拍照验证
											  if(length<=length_all){
											  		// Unlike the captcha route, the title is not passed
											  		// as an extra but saved under "videotitle" for the
											  		// next screen.
											  		getInfoPai(videoLearnLen,list.get(pos).getVu(),vid,pos,"1",length);//已看，未看完全部，视频id，position
									  		    	SPUtil.putString(getActivity(), "videotitle", list.get(pos).getCourseName());
											  }else{

												  getInfoPai(videoLearnLen,list.get(pos).getVu(),vid,pos,"2",length);//已看，未看完一部分，视频id，position
											     SPUtil.putString(getActivity(), "videotitle", list.get(pos).getCourseName());
										    }
											  SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
										  }
										  else if(med.equals("3")){
											  //火焰识别
											  takePhotoForCamera(videoLearnLen,list.get(pos).getVu(),vid,pos,"1",length);//已看，未看完全部，视频id，position
											  SPUtil.putString(getActivity(), "videotitle", list.get(pos).getCourseName());
											  SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
										  }

									  }
								  }
								}else if(result == -2){
								ToastUtils.showToast(getActivity(), json.optString("msg"));
								Intent i = new Intent(getActivity(), LoginActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								MyApp.getInstance().exit();
								getActivity().finish();
							} else if(result >= 0){
								//自定义类对话框
								View tView = LayoutInflater.from(context).inflate(R.layout.activity_tmoney, null);      //自定义类，不过代码和简单对话框基本一样
								TextView name=tView.findViewById(R.id.tname);
								TextView money=tView.findViewById(R.id.tmoney);
								TextView date=tView.findViewById(R.id.tdate);

								//显示对话框
								AlertDialog.Builder builder = new AlertDialog.Builder(context,android.R.style.Theme_Holo_Light_Dialog);
								name.setText("课程名称：安全教育1");
								money.setText("课程价格：120元");
								date.setText("有效日期：12个月");

								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent=new Intent(getActivity(),PayActivity.class);
										startActivity(intent);
									}
								});

								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.setView(tView);
								r_dialog = builder.create();
								// A transparent window lets the inflated layout supply the visible
								// background.
								r_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								r_dialog.show();
							}
							else {
								ToastUtils.showToast(getActivity(), json.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					}
				});
	}
	/**
	 * Asks for camera and storage permissions first; only when all are granted does it start
	 * MyHuoActivity with the playback extras, save the starting length as "lookedstart" and
	 * register the progress receiver. A denial does nothing.
	 */
	private void takePhotoForCamera(final int looked, final String vuid, final String vid, final int position,final String  flag, final int order) {
		String[] permissionsList = new String[]{Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		requestRuntimePermission(permissionsList, new PermissionListener() {
			@Override
			public void onGranted() {
				Intent mIntent = new Intent(context, MyHuoActivity.class);
				mIntent.putExtra("vuid", vuid);//路径
				mIntent.putExtra("p_position",position);//position
				mIntent.putExtra("looked",looked);//看过的时间
				mIntent.putExtra("vid",vid);//id
				mIntent.putExtra("flag",flag);//1是全部,2是一部分
				mIntent.putExtra("order",order);//未看时间
				startActivity(mIntent);
				SPUtil.putInt(getActivity(), "lookedstart", looked);
				Log.e("===shijain",order+"="+looked);
				registerReceiver();
			}

			@Override
			public void onDenied(List<String> deniedPermission) {
			}
		});
	}




	/**
	 * Starts MyHuoCActivity directly, with no permission check or captcha, and then does the same
	 * follow-up as takePhotoForCamera: it saves "lookedstart" and registers the receiver.
	 */
	public void getInfoPai(int looked,String vuid,String vid,int position,String  flag,int order){

		Intent intent=new Intent(context,MyHuoCActivity.class);
		intent.putExtra("vuid",vuid);
		intent.putExtra("p_position", position);
		intent.putExtra("looked", looked);
		intent.putExtra("vid", vid);
		intent.putExtra("flag", flag);
		intent.putExtra("order", order);
		startActivity(intent);
		SPUtil.putInt(getActivity(), "lookedstart", looked);
		Log.e("===shijain",order+"="+looked);
		registerReceiver();
	}
	//验证码签到，通过后进入播放页
	public void getInfo( final int looked, final String vuid, final String vid, final int position, final String flag, final int order, final String title){
		//自定义类对话框
		View tView = LayoutInflater.from(context).inflate(R.layout.activity_code, null);      //自定义类，不过代码和简单对话框基本一样
		final EditText edit=tView.findViewById(R.id.et);
		tv=tView.findViewById(R.id.textView);
		final ImageView image=tView.findViewById(R.id.image);
		codeUtil =CodeUtil.getInstance();
		image.setImageBitmap(codeUtil.createBitmap());
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				codeUtil =CodeUtil.getInstance();
				Bitmap bitmap=codeUtil.createBitmap();
				image.setImageBitmap(bitmap);

			}
		});
		// The field's click handler only records the text; the value actually compared is read
		// again when the positive button is pressed.
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				codeStr=edit.getText().toString().trim();
				Log.e("codeStr",codeStr);
			}
		});
		//显示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context,android.R.style.Theme_Holo_Light_Dialog);
		builder.setTitle("学习签到");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				codeStr=edit.getText().toString().trim();
				String code =codeUtil.getCode();
				Log.e("===code",code+"do"+codeStr);
				// The match ignores case, so "aB3d" is accepted for "AB3D".
				if(code.equalsIgnoreCase(codeStr)){
					dialog.dismiss();
					timer.cancel();
					SPUtil.putInt(getActivity(), "lookedstart", looked);
					SPUtil.putInt(getActivity(), "CheckPos", 0);
					// CheckTimeLen sets the check schedule given to DHPlay0Activity. "0" adds no
					// schedule data; "1" stores a random TimeLenFlag of 3 or 4 with mode_flag 1;
					// any other value is read as a "start-end" range.
					if(SPUtil.getString(getActivity(), "CheckTimeLen").equals("0")){
						Intent intent=new Intent(context,DHPlay0Activity.class);
						intent.putExtra("vuid",vuid);
						intent.putExtra("p_position", position);
						intent.putExtra("looked", looked);
						intent.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
						intent.putExtra("vid", vid);
						intent.putExtra("flag", flag);
						intent.putExtra("order", order);
						intent.putExtra("videotitle", title);
						startActivity(intent);
						registerReceiver();
					}else
					if(SPUtil.getString(getActivity(), "CheckTimeLen").equals("1")){
						// nextInt(2) yields 0 or 1, so TimeLenFlag is 3 or 4.
						int TimeLenFlag=new Random().nextInt(2) + 3;
						Intent intent=new Intent(context,DHPlay0Activity.class);
						intent.putExtra("vuid",vuid);
						intent.putExtra("p_position", position);
						intent.putExtra("looked", looked);
						intent.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
						intent.putExtra("vid", vid);
						intent.putExtra("flag", flag);
						intent.putExtra("order", order);
						intent.putExtra("videotitle", title);
						startActivity(intent);
						SPUtil.putInt(getActivity(), "looked_flag_more", looked);
						SPUtil.putInt(getActivity(), "mode_flag", 1);
						SPUtil.putInt(getActivity(), "TimeLenFlag", TimeLenFlag);
						registerReceiver();
					}else{  //多次随机

						// The range is split at the first dash. For "5-5" both bounds match, so
						// "5" is stored as a string under TimeLenFlag. For "3-7", nextInt(5)+3
						// yields 3 to 7 inclusive; that value is passed as random_flag with
						// mode_flag 2 and saved as random_flag_more.
						String TimeLen=SPUtil.getString(getActivity(), "CheckTimeLen");

						String start=TimeLen.substring(0, TimeLen.indexOf("-"));
						String end=TimeLen.substring(TimeLen.indexOf("-")+1, TimeLen.length());
						if(start.equals(end)){
							//固定时长
							SPUtil.putString(getActivity(), "TimeLenFlag",start);
							Intent intent=new Intent(context,DHPlay0Activity.class);
							intent.putExtra("vuid",vuid);
							intent.putExtra("p_position", position);
							intent.putExtra("looked", looked);
							intent.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
							intent.putExtra("vid", vid);
							intent.putExtra("flag", flag);
							intent.putExtra("order", order);
							intent.putExtra("videotitle", title);
							startActivity(intent);
							SPUtil.putInt(getActivity(), "looked_flag_more", looked);
							registerReceiver();
						}else{
							int TimeLenFlag=new Random().nextInt(Integer.valueOf(end)-Integer.valueOf(start)+1)+Integer.valueOf(start);
							Intent intent=new Intent(context,DHPlay0Activity.class);
							intent.putExtra("vuid",vuid);
							intent.putExtra("p_position", position);
							intent.putExtra("looked", looked);
							intent.putExtra("start_time", String.valueOf(System.currentTimeMillis()/1000));
							intent.putExtra("vid", vid);
							intent.putExtra("flag", flag);
							intent.putExtra("order", order);
							intent.putExtra("videotitle", title);
							intent.putExtra("random_flag", TimeLenFlag);
							intent.putExtra("mode_flag", 2);
							startActivity(intent);
							SPUtil.putInt(getActivity(), "random_flag_more", TimeLenFlag);
							SPUtil.putInt(getActivity(), "looked_flag_more", looked);
							registerReceiver();
						}
					}
				}else if(codeStr==null || TextUtils.isEmpty(codeStr)){
					Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}else {
					Toast.makeText(context, "验证码错误", Toast.LENGTH_SHORT).show();
				}
			}


		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(tView);
		r_dialog = builder.create();
		r_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		r_dialog.show();
	}
	/**
	 * Unregisters any earlier receiver before registering a new one, so at most one
	 * ProgressReceiver from this fragment listens at a time; all of them use the activity context
	 * saved in onCreateView.
	 */
	private void registerReceiver() {
		if (mProgressRecevier != null) {
			context.unregisterReceiver(mProgressRecevier);
		}
		mProgressRecevier = new Main2.ProgressReceiver();
		IntentFilter progressIntentFilter = new IntentFilter();
		progressIntentFilter.addAction(ACTION_REFRESH_ONE);
		context.registerReceiver(mProgressRecevier, progressIntentFilter);
	}

	/**
	 * Cancels the timer and unregisters the receiver last registered through registerReceiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		if (mProgressRecevier != null) {
			context.unregisterReceiver(mProgressRecevier);
		}
	}


	/**
	 * Collects only the permissions not yet granted. If none remain, the listener fires at once;
	 * otherwise the system prompt opens with request code 1 and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	public void requestRuntimePermission(String[] permissions, Main2.PermissionListener listener) {
		mListener = listener;
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (!permissionList.isEmpty()) {
			requestPermissions(permissionList.toArray(new String[permissionList.size()]),
					1);
		} else {
			mListener.onGranted();
		}
	}


	/**
	 * Handles request code 1 only. The listener gets onGranted when every returned result is
	 * granted, otherwise onDenied with the refused names; an empty result array, as when the
	 * request is interrupted, calls neither.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			if (grantResults.length > 0) {
				List<String> deniedPermissions = new ArrayList<>();
				for (int i = 0; i < grantResults.length; i++) {
					int grantResult = grantResults[i];
					String permission = permissions[i];
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						deniedPermissions.add(permission);
					}
				}
				if (deniedPermissions.isEmpty()) {
					mListener.onGranted();
				} else {
					mListener.onDenied(deniedPermissions);
				}
			}
		}
	}
	/**
	 * Callback pair that requestRuntimePermission answers, either at once or after the system
	 * prompt.
	 */
	public interface PermissionListener {

		void onGranted();//允许
		void onDenied(List<String> deniedPermission);//拒绝

	}
}
