/*
 * Sends encrypted tracking, completion, demographic, referral, CPE-completion, schedule and
 * participation-progress requests to a remote API on background threads, then handles the JSON
 * replies on the Handler's thread. Each public request method builds a form-encoded parameter
 * list, usually an encrypted "j" payload plus the app key, and packs the caller's lists into a
 * Bundle. It then starts a daemon HttpThreadForPostTracking tagged with a request type. The thread
 * posts the reply text back as a Message whose what is that type, and HttpThreadHandler routes it
 * to the matching callback. Callbacks keep failed items in SharedPreferences or DAOs for retry,
 * update the conversion cache and user info in ATRequestParameter, and show completion toasts.
 * They also replace the static schedule, which later callbacks search for engagements.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.igaworks.adbrixtracersdk.cpe.CPECompletionHandler;
import com.igaworks.adbrixtracersdk.db.ActivityInfoDAO;
import com.igaworks.adbrixtracersdk.db.CPEPromotionImpressionDAO;
import com.igaworks.adbrixtracersdk.db.ConversionDAOForRetryCompletion;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.igaworks.adbrixtracersdk.interfaces.HttpCallbackListener;
import com.igaworks.adbrixtracersdk.json.JSON2ScheduleConverter;
import com.igaworks.adbrixtracersdk.model.Engagement;
import com.igaworks.adbrixtracersdk.model.ParticipationProgressResponseModel;
import com.igaworks.adbrixtracersdk.model.Promotion;
import com.igaworks.adbrixtracersdk.model.ScheduleContainer;
import com.igaworks.adbrixtracersdk.model.Theme;
import com.igaworks.adbrixtracersdk.util.AdbrixLogger;
import com.igaworks.adbrixtracersdk.util.image.ImageCacheFactory;
import com.igaworks.adbrixtracersdk.util.image.ImageDownloadAsyncCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADBrixTracer extends AdPOPcornTracer2{

	private final String TAG = "ADBrixTracer";
	
	private static final String DOMAIN_LIVE_V1 = "http://api.adtracker.example/v1/";
	/**
	 * The request URL fields below are instance finals built from this value when each instance is
	 * created.
	 */
	private static String domain = DOMAIN_LIVE_V1;
	private final String TRACKING_REQUEST_URL_FOR_ADBrix = domain + "tracking";
	
	private final String DEMOGRAPHIC_REQUEST_URL_FOR_ADBrix = domain + "tracking/SetUserDemographic";
	
	/**
	 * Unlike the other endpoints, this one is a fixed absolute URL and is not built from domain.
	 */
	private final String COMPLETE_REQUEST_URL_FOR_ADBrix = "http://staging.adtracker.example/adpopcorn/2/api/mobile/mobileservice.svc/eventcomplete";
	
	private final String REFERRER_REQUEST_URL_FOR_ADBrix = domain + "conversion/GetReferral";
	
	private final String SCHEDULE_REQUEST_URL_FOR_ADBrix = domain + "CampaignVer2/GetSchedule";
	
	private final String PARTICIPATION_PROGRESS_REQUEST_URL_FOR_ADBrix = domain + "CampaignVer2/GetCampaignInfo";
	
	private final String COMPLETE_CPE_REQUEST_URL_FOR_ADBrix = domain + "Campaign/Complete";
	
	/**
	 * These codes serve both as Message.what and as the thread's requestType, which also picks the
	 * HTTP timeouts. NETWORK_ERROR and RESPONSE_ERROR reach empty cases in the handler.
	 */
	private static final int TRACKING_CALLBACK = 0;
	private static final int COMPLETE_CALLBACK = 1;
	private static final int DEMOGRAPHIC_CALLBACK = 2;
	private static final int NETWORK_ERROR = 3;
	private static final int RESPONSE_ERROR = 4;
	private static final int REFERRER_CALLBACK = 5;
	private static final int SCHEDULE_CALLBACK = 6;
	private static final int COMPLETE_CPE_CALLBACK = 7;
	private static final int PARTICIPATION_PROGRESS_CALLBACK = 8;
	
	private final String RESULT="Result"; //Netowrk 통신 결과 키값
	private final String DATA="Data"; //Netowrk 통신 추가 data
	/**
	 * Field names read from the "Data" object of the referral and CPE completion replies.
	 */
	private final String CONVERSION_KEY_LIST = "conversion_key_list";
	private final String REFERRALKEY="referralKey";
	private final String CHANNEL_TYPE="channel_type";
	private final String ADBRIX_USER_NO="user_no";
	private final String CONVERSION_RESULT = "conversion_result";
	private final String CONVERSION_KEY = "conversion_key";
	private final String RESULT_CODE = "result_code";
	private final String RESULT_MSG = "result_msg";
	private final String TOAST_MSG = "toast_msg";
	
	/**
	 * Static, so every instance shares it. callbackCompleteADBrix replaces it only when a
	 * successful completion reply lists campaign activities.
	 */
	private static List<String> completeCampaignList;
	/**
	 * Holds LIVE, NO_LIVE or UNKNOWN. It starts at UNKNOWN, becomes LIVE when a successful
	 * completion reply carries activities, and becomes NO_LIVE when the reply succeeds without
	 * them. It returns to UNKNOWN on a false result, a parse failure or a failure to send the
	 * completion request.
	 */
	private int isLiveCampaign;
	private final int LIVE = 100;
	private final int NO_LIVE = 101;
	private final int UNKNOWN = 102;

	public static int availableSize = 0;
	/**
	 * Static schedule shared by all instances. It stays null until callbackGetSchedule parses a
	 * reply, and it is reset to null when parsing fails. The referral and CPE callbacks search its
	 * engagements by conversion key to find toast messages.
	 */
	public static ScheduleContainer schedule;
	
	private static ATLogger adv_Log = new ATLogger();
	
	/**
	 * 
	 * @param appkey AdPOPcorn이 발급한 앱 고유키입니다.
	 * @param hashkey AdPOPocrn이 발급한 데이터 암호화 키입니다.
	 * @param vendor Tracking 할 앱의 package name을 입력합니다. 
	 * @param security_enable 보안네트워크 사용 여부를 결정합니다.
	 * @param test_server_enable 테스트 서버 사용 여부를 결정합니다.
	 * @param context Context
	 */
	public ADBrixTracer(String appkey, String hashkey, String vendor,
			boolean security_enable, boolean test_server_enable, Context context) {
		super(appkey, hashkey, vendor, security_enable, test_server_enable, context);
		// Live state stays unknown until a completion reply has been handled.
		setIsLiveCampaign(UNKNOWN);
	}
	
	/*HTTP 통신 callback Handler*/
	Handler HttpThreadHandler = new Handler()
	{
		// A Handler made with the no-argument constructor is bound to the Looper of the thread
		// that created this instance, so every callback runs there instead of on the HTTP thread.
		// This is what lets them show Toasts and start CountDownTimers.
		public void handleMessage(Message msg)
		{
			try {
				// msg.obj is always the reply text, which the thread sets to "" when no reply was
				// read. msg.getData() returns an empty Bundle when none was set, so the list
				// extras come back null for requests that sent no Bundle.
				switch(msg.what)
				{
				case TRACKING_CALLBACK:
					// For tracking, "save" is true only when the thread failed without a reply. In
					// that case the callback stores the lists for a later retry.
					callbackTrackingADBrix(msg.obj.toString(), msg.getData().getStringArrayList("data"), msg.getData().getStringArrayList("imp_list"), msg.getData().getBoolean("save"));
					break;
					
				case COMPLETE_CALLBACK:
					ADBrixTracer.this.callbackCompleteADBrix(msg.obj.toString(), msg.getData().getStringArrayList("data"));
					break;
					
				case DEMOGRAPHIC_CALLBACK:
					ADBrixTracer.this.callbackDemographicADBrix(msg.obj.toString());
					break;
					
				case NETWORK_ERROR:
					break;
					
				case RESPONSE_ERROR:
					break;
					
				case REFERRER_CALLBACK:
					ADBrixTracer.this.callbackReferrerADBrix(msg.obj.toString(), msg.getData().getStringArrayList("data"));
					break;
					
				case SCHEDULE_CALLBACK:
					ADBrixTracer.this.callbackGetSchedule(msg.obj.toString());
					break;
					
				case COMPLETE_CPE_CALLBACK:
					ADBrixTracer.this.callbackCompleteCPE(msg.obj.toString(), msg.getData().getStringArrayList("data"), msg.getData().getStringArrayList("imp_list"), msg.getData().getIntegerArrayList("conversion_list"));
					break;
					
				// The listener is invoked from the HTTP thread, not from here, so listener code
				// does not run on this Handler's thread.
				case PARTICIPATION_PROGRESS_CALLBACK:
					// handled by the listener in the HTTP thread
					break;
				}   //End of Switch
				
			}catch(Exception e)
			{
				// Any exception from a callback ends here. It is printed and reported through
				// ADBrixManager.error with the full stack trace text. A failure while reporting is
				// swallowed, so handleMessage never rethrows.
				e.printStackTrace();
				
				try{
					StringWriter sw = new StringWriter();
	            	PrintWriter pw = new PrintWriter(sw);
	            	e.printStackTrace(pw);
	
	            	ADBrixManager.error("AB_NetworkHandlerError",sw.toString());
				}catch(Exception iex)
				{
					iex.printStackTrace();
				}
			   
			}
		}
	};
	
	/**
	 * AdOnClick WebView로부터 넘어온 tracking을 위해 서버로 보냅니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 * @param activity_info_list ArrayList<String>
	 */
	public void trackingForADBrix(ATRequestParameter parameter, Context context, ArrayList<String> activity_info_list, ArrayList<String> imp_info_list){
		String param = "";
		String url = TRACKING_REQUEST_URL_FOR_ADBrix;
		
		try {
			
			Log.d(TAG, "trackingForADBrix");
			List<NameValuePair> paramValuePair;
			// The tracking parameters are built from the activity and impression lists and
			// encrypted with the hash key. They are sent as field "j" next to the app key "k".
			param = ATAESGetTrackParam.encrypt(parameter.getTrackingParameterForADBrix(context, activity_info_list, imp_info_list),parameter.getHashkey());
			paramValuePair=new ArrayList<NameValuePair>();
			paramValuePair.add(new BasicNameValuePair("j", param));
			paramValuePair.add(new BasicNameValuePair("k", parameter.getAppkey()+""));
			
			// The Bundle carries the original lists so the callback can store them for retry.
			// "save" starts false, and the thread sets it to true only on a null entity, a timeout
			// or another exception.
			Bundle data = new Bundle();
			data.putStringArrayList("data", activity_info_list);
			data.putStringArrayList("imp_list", imp_info_list);
			data.putBoolean("save", false);
			
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair, data, TRACKING_CALLBACK, null);
			// A daemon thread does not keep the process's VM alive. The method returns at once,
			// and the result arrives only through HttpThreadHandler.
			thread.setDaemon(true);
			thread.start();
	
		} catch (Exception e) {
			
			e.printStackTrace();
			
			// The trace is taken from a new Throwable, so the logged frames show this method
			// rather than the place the exception arose. The exception's own trace is printed only
			// by printStackTrace.
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
		
	}
	
	/**
	 * 유저의 행동을 Complete 시키기 위해 서버로 보냅니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 * @param activity_info_list ArrayList<String>
	 */
	public void completeCallForADBrix(ATRequestParameter parameter, Context context, ArrayList<String> activity_info_list){

		String param = "";
		String url = COMPLETE_REQUEST_URL_FOR_ADBrix;
		try {
			Log.d(TAG, "completeCallForADBrix");
			// Uses encrypt_hashkey instead of encrypt, and sends the app key under "appkey"
			// instead of "k".
			param = ATAESGetTrackParam.encrypt_hashkey(parameter.getCompleteParameterForADBrix(activity_info_list, null), parameter.getHashkey());

			List<NameValuePair> paramValuePair=new ArrayList<NameValuePair>();
			paramValuePair.add(new BasicNameValuePair("appkey", parameter.getAppkey()+""));
			paramValuePair.add(new BasicNameValuePair("j", param));
			
			Bundle data = new Bundle();
			data.putStringArrayList("data", activity_info_list);
			
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair,data, COMPLETE_CALLBACK, null);
			thread.setDaemon(true);
			thread.start();

		} catch (Exception e) {
			// A failure to build or start the completion request resets live state to UNKNOWN. The
			// other request builders leave it alone.
			setIsLiveCampaign(UNKNOWN);
			
			e.printStackTrace();
			
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
		
	}
	
	/**
	 * 유저의 demographic 정보를 전송합니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 */
	public void demographicCallForADBrix(ATRequestParameter parameter, Context context){
		String param = "";
		String url = DEMOGRAPHIC_REQUEST_URL_FOR_ADBrix;
		
		try{
			Log.d(TAG, "demoCallForADBrix");
		
			// No Bundle is attached, so callbackDemographicADBrix receives only the reply text.
			param = ATAESGetTrackParam.encrypt(parameter.getDemographicParameter(), parameter.getHashkey());
			
			List<NameValuePair> paramValuePair;
			paramValuePair=new ArrayList<NameValuePair>();
			paramValuePair.add(new BasicNameValuePair("j", param));
			paramValuePair.add(new BasicNameValuePair("k", parameter.getAppkey()+""));
			
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair, null, DEMOGRAPHIC_CALLBACK, null);
			thread.setDaemon(true);
			thread.start();
			
		}catch(Exception e)
		{
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * Conversion_Key를 요청합니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 * @param activity_info_list ArrayList<String>
	 */
	public void referrerCallForADBrix(ATRequestParameter parameter, Context context, ArrayList<String> activity_info_list){
		
		String param = "";
		String url = REFERRER_REQUEST_URL_FOR_ADBrix;
		
		try {
			Log.d(TAG, "referrerCallForADBrix");
			// The payload is encrypted before the key check below, so it is built even when no
			// request is sent.
			param = ATAESGetTrackParam.encrypt_hashkey(parameter.getReferrerTrackingParameter(context, activity_info_list, null), parameter.getHashkey());
			
			// The request goes out only while the stored referral key is below 1, for example 0 or
			// -1. Once callbackReferrerADBrix stores a positive key, later calls only log.
			if(parameter.getReferralKey() < 1){
				Log.d("IGAW_QA", "referrerCallForADBrix > referral call send.");
				List<NameValuePair> paramValuePair=new ArrayList<NameValuePair>();
				paramValuePair.add(new BasicNameValuePair("k", parameter.getAppkey()+""));
				paramValuePair.add(new BasicNameValuePair("j", param));
				
				Bundle data = new Bundle();
				data.putStringArrayList("data", activity_info_list);
				
				Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair,data, REFERRER_CALLBACK, null);
				thread.setDaemon(true);
				thread.start();
			}
			else{
				Log.d("IGAW_QA", "ADBrixTracer > referrerCallForADBrix() : referral call info already saved.");
			}
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
			
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * CPE Complete 상태를 요청합니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 * @param activity_info_list ArrayList<String>
	 * @param imp_info_list ArrayList<String>
	 * @param complete_conversion_list ArrayList<Integer>
	 */
	public void completeCPECallForADBrix(ATRequestParameter parameter, Context context, ArrayList<String> activity_info_list, ArrayList<String> imp_info_list, ArrayList<Integer> complete_conversion_list){
		String param = "";
		String url = COMPLETE_CPE_REQUEST_URL_FOR_ADBrix;
		
		try {
			Log.d(TAG, "completeCPECallForADBrix");
			
			// This overload also folds the completed conversion keys into the encrypted payload.
			param = ATAESGetTrackParam.encrypt_hashkey(parameter.getTrackingParameterForADBrix(context, activity_info_list, imp_info_list, complete_conversion_list), parameter.getHashkey());

			Log.d("IGAW_QA", "completeCPECallForADBrix > completeCPE call send.");
			List<NameValuePair> paramValuePair=new ArrayList<NameValuePair>();
			paramValuePair.add(new BasicNameValuePair("k", parameter.getAppkey()+""));
			paramValuePair.add(new BasicNameValuePair("j", param));
			
			Bundle data = new Bundle();
			data.putStringArrayList("data", activity_info_list);
			data.putStringArrayList("imp_list", imp_info_list);
			// The conversion keys travel with the request so that a failed reply can queue each of
			// them in the retry DAO.
			data.putIntegerArrayList("conversion_list", complete_conversion_list);
			
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair,data, COMPLETE_CPE_CALLBACK, null);
			thread.setDaemon(true);
			thread.start();
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * schedule 정보를 요청합니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 */
	public void getScheduleForADBrix(ATRequestParameter parameter, Context context, ScheduleContainer schedule){
		String url = SCHEDULE_REQUEST_URL_FOR_ADBrix;
		
		try{
			Log.d(TAG, "getScheduleCallForADBrix");
			Log.d("IGAW_QA", "getScheduleForADBrix > getSchedule call send.");
			
			// Sends the device language and country. The OS release is sent with an "a_" prefix in
			// both "os" and "version". When RELEASE is null or empty, both fields become just
			// "a_".
			Locale localeInfo = Locale.getDefault();
			String version = "";
			
			if(Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equalsIgnoreCase("")){
				version = Build.VERSION.RELEASE;
			}
			
			List<NameValuePair> paramValuePair;
			paramValuePair=new ArrayList<NameValuePair>();
			paramValuePair.add(new BasicNameValuePair("k", parameter.getAppkey()+""));
			paramValuePair.add(new BasicNameValuePair("la", localeInfo.getLanguage()));
			paramValuePair.add(new BasicNameValuePair("co", localeInfo.getCountry()));
			paramValuePair.add(new BasicNameValuePair("os", "a_" + version));
			paramValuePair.add(new BasicNameValuePair("version", "a_" + version));
			
			// The schedule parameter shadows the static field. Its checksum is sent, and "0" is
			// sent when there is no schedule or it has no checksum.
			String checkSum = "0";
			if(schedule != null && schedule.getCheckSum() != null)
				checkSum = schedule.getCheckSum();
			
			paramValuePair.add(new BasicNameValuePair("checksum", checkSum));
			
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair, null, SCHEDULE_CALLBACK, null);
			thread.setDaemon(true);
			thread.start();
			
		}catch(Exception e)
		{
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * 캠페인 참여 진행 정보를 요청합니다.
	 * @param parameter ATRequestParameter
	 * @param context Context
	 */
	public void getParticipationProgressForADBrix(ATRequestParameter parameter, Context context, String appKey, int campaignKey, String puid, HttpCallbackListener<ParticipationProgressResponseModel> listener){
		String url = PARTICIPATION_PROGRESS_REQUEST_URL_FOR_ADBrix;
		
		try{
			Log.d(TAG, "getParticipationProgressCallForADBrix");
			AdbrixLogger.Logging(context, "IGAW_QA", "getParticipationProgressForADBrix > getParticipationProgress call send. ck = " + campaignKey + ", puid = " + puid + ", appKey = " + appKey, ATLogger.LOG_D, true);
			
			List<NameValuePair> paramValuePair;
			paramValuePair=new ArrayList<NameValuePair>();
			// These fields go out as plain form values, with no encryption and no "k" field.
			paramValuePair.add(new BasicNameValuePair("ak", appKey));
			paramValuePair.add(new BasicNameValuePair("ck", campaignKey+""));
			paramValuePair.add(new BasicNameValuePair("puid", puid));
			
			// The listener goes to the thread, which hands it either the parsed model or null on
			// every failure path.
			Thread thread = new HttpThreadForPostTracking(context, url, paramValuePair, null, PARTICIPATION_PROGRESS_CALLBACK, listener);
			thread.setDaemon(true);
			thread.start();
			
		}catch(Exception e)
		{
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * HTTP Request를 실행하는 Thread 입니다.
	 *
	 */
	class HttpThreadForPostTracking extends Thread{
		
		private String url = "";
		private List<NameValuePair> paramValuePair;
		/**
		 * Starts as "", so error paths that forward this field send "" unless a body was already
		 * read.
		 */
		private String httpResponseString="";
		private int requestType = 0;
		private HttpCallbackListener listener;
		private Context tContext;
		/**
		 * Null for demographic, schedule and participation-progress requests.
		 */
		private Bundle data;

		public HttpThreadForPostTracking(Context context, String url_, List<NameValuePair> paramValuePair, Bundle data, int requestType, HttpCallbackListener listener) {
			url = url_;
			this.requestType = requestType;
			this.paramValuePair=paramValuePair;
			this.listener = listener;
			this.tContext = context;
			this.data = data;
		}

		public void run() {

			try{
				
				HttpParams httpParameters = new BasicHttpParams();
				
				// Tracking gets 10 s and referral 20 s; every other request gets 5 s. Each value
				// is applied to both the connect timeout and the socket read timeout.
				if(requestType == TRACKING_CALLBACK){
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				}else if(requestType == REFERRER_CALLBACK){
					HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
					HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				}else{
					HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				}

			    HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost toServer = new HttpPost(url);
				
				
				// apiName is the last path segment and is used only in the log below. For example,
				// "/v1/tracking" gives "tracking", while a path ending in "/" is logged whole.
				String path = toServer.getURI().getPath();
				String apiName = "";
				try{
					if(path.contains("/") && path.lastIndexOf("/") < (path.length()-1)){
						apiName = path.substring(path.lastIndexOf("/") + 1);
					}
					else{
						apiName = path;
					}
				}catch(Exception e){
					apiName = path;
				}
				
            	
				AdbrixLogger.Logging(context, "IGAW_QA", "ADBrix HTTP thread > reqName : " + apiName + ", param size: "+paramValuePair.size(), ATLogger.LOG_D, false);
				
				// Parameters are form-encoded as UTF-8. The request is sent synchronously on this
				// background thread.
				UrlEncodedFormEntity ent= new UrlEncodedFormEntity(paramValuePair, "UTF-8");
			    toServer.setEntity(ent);
			    HttpResponse responsePOST = httpClient.execute(toServer);
			    HttpEntity httpEntity=responsePOST.getEntity();
			    
			    if(httpEntity != null)
			    {
			    	httpResponseString=EntityUtils.toString(httpEntity);
			    	
					AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, HTTP_thread > requestType : " + requestType + " (0: tracking, 2: demo, 5: referrer, 6: schedule, 7 : complete, 8 : progress)", ATLogger.LOG_D);
					AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, HTTP_thread > responseResult : " + httpResponseString, ATLogger.LOG_D);
					
			    	// A message is posted for every request type that returned a body. This
			    	// includes participation progress, whose handler case does nothing.
			    	Message message = new Message();
				    message.what = requestType;
				    message.obj = httpResponseString;
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
				    
				    // For participation progress, the listener is called directly on this thread
				    // after the message is posted. It receives null if parsing fails.
				    if(requestType == PARTICIPATION_PROGRESS_CALLBACK){
				    	if(httpResponseString == null)
				    		throw new Exception("responseResult null Error");
				    	
				    	try{
				    		AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, get participation progress result : " + httpResponseString, ATLogger.LOG_D);
							ParticipationProgressResponseModel result = JSON2ScheduleConverter.json2ParticipationProgressModel(httpResponseString);
							listener.callback(result);
				    	}catch(Exception e)
						{
				    		listener.callback(null);
				    		e.printStackTrace();
				    		AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, get participation progress error : " + e.toString(), ATLogger.LOG_D);
						}
				    	
				    }
			    	
			    }
			    else
			    {
			    	// With no body, tracking still gets a message with "" and save=true so its
			    	// lists are stored. Progress gives its listener null. Every other type posts
			    	// nothing, so its callback does not run.
			    	Log.d(TAG,"HttpThreadForPostTracking >> httpEntity == null" );
			         
			       	if(requestType == TRACKING_CALLBACK){
			       		Message message = new Message();
					    message.what = requestType;
					    message.obj = httpResponseString;
					    // data is never null here, because trackingForADBrix always builds a
					    // Bundle.
					    data.putBoolean("save", true);
					    message.setData(data);
					    HttpThreadHandler.sendMessage(message);
			       	}else if(requestType == PARTICIPATION_PROGRESS_CALLBACK){
			       		listener.callback(null);
			       	}
			    }
			}catch(SocketTimeoutException e)
            {
               	if(e!=null)
               	{
               		e.printStackTrace();
            	
               		
            		StackTraceElement[] Trace=new Throwable().getStackTrace();
            		adv_Log.Logging(TAG, Trace,e.getMessage()+":"+url,ATLogger.LOG_E);
               	}
               	
               	// On a read timeout, tracking posts "" with save=true. Other types post the reply
               	// text read so far, normally "", with data unchanged. For example, the referral
               	// callback then fails to parse "" and its catch stores the activity list again.
               	// Progress also gives its listener null.
               	if(requestType == TRACKING_CALLBACK){
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = "";
				    data.putBoolean("save", true);
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
               	}else{
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = httpResponseString;
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
				    if(requestType == PARTICIPATION_PROGRESS_CALLBACK)
				    	listener.callback(null);
               	}
            	
            } catch (ConnectTimeoutException e){
            	if(e!=null)
               	{
            		e.printStackTrace();
            	
               		
            		StackTraceElement[] Trace=new Throwable().getStackTrace();
            		adv_Log.Logging(TAG, Trace,e.getMessage()+":"+url,ATLogger.LOG_E);
               	}
            	
            	// A connect timeout is handled exactly like a read timeout: tracking asks for its
            	// lists to be saved, and other callbacks get "" and fall into their parse-failure
            	// paths.
            	if(requestType == TRACKING_CALLBACK){
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = "";
				    data.putBoolean("save", true);
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
               	}else{
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = httpResponseString;
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
				    if(requestType == PARTICIPATION_PROGRESS_CALLBACK)
				    	listener.callback(null);
               	}
            }  catch(Exception e)
            {
            	if(e!=null)
               	{
            		e.printStackTrace();            	
            		
            		StackTraceElement[] Trace=new Throwable().getStackTrace();
            		adv_Log.Logging(TAG, Trace,e.getMessage()+":"+url,ATLogger.LOG_E);
               	}
            	
            	// Any other failure, such as an unknown host or an encoding error, gets the same
            	// fallback as the timeouts.
            	if(requestType == TRACKING_CALLBACK){
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = "";
				    data.putBoolean("save", true);
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
               	}else{
               		Message message = new Message();
				    message.what = requestType;
				    message.obj = httpResponseString;
				    message.setData(data);
				    HttpThreadHandler.sendMessage(message);
				    if(requestType == PARTICIPATION_PROGRESS_CALLBACK)
				    	listener.callback(null);
               	}
            }
		
		}//End of run
	}//End of HttpThread
	
	 /**
     * Tracking CallBack Function
     * @param responseString String
     */
	public void callbackTrackingADBrix(String responseString, ArrayList<String> activity_info_list, ArrayList<String> imp_info_list, boolean save){
		try{
			// A null or "" reply means the thread got no answer. The lists are stored only when
			// save is true, and the throw then just routes to the logging catch below.
			if(responseString == null || responseString.equals(""))
			{
				if(save){
					this.restoreTrackingInfo(context, activity_info_list, imp_info_list);
				}
			   throw new Exception("responseResult null Error");
			}
			
			AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, tracking response result : " + responseString, ATLogger.LOG_D, false);

			JSONObject jsonObject = new JSONObject(responseString);
			
			// A false "Result" stores both lists for retry, but only when the activity list is
			// non-empty. With a null or empty activity list, the impressions are not stored
			// either. A missing "Result" key throws and stores nothing.
			if(!jsonObject.getBoolean(RESULT))
			{
				if(activity_info_list == null || activity_info_list.size() == 0){
					//do nothing
				}
				else{
					this.restoreTrackingInfo(context, activity_info_list, imp_info_list);
				}
				
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	private void restoreTrackingInfo(Context context, ArrayList<String> activity_info_list, ArrayList<String> imp_info_list){
		//실패한 정보 재전송(tracking)을 위해 shared에 보관 activity
		if(activity_info_list != null){
			// Each activity is stored in the "activityForTracking" prefs under current-millis +
			// "_" + group + "_" + activity. For example, time 123 with group "shop" and activity
			// "buy" gives "123_shop_buy". Identical activities in the same millisecond collapse
			// into one entry.
			SharedPreferences trackingPref = context.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE);
			SharedPreferences.Editor trackingEditor = trackingPref.edit();
			JSONObject aActivityObj = null;
			for(int i = 0; i < activity_info_list.size(); i++){
				String activity = activity_info_list.get(i);
				try{
					//JSONObject 객체 생성하여 저장할 key값 추출
					aActivityObj = new JSONObject(activity);
					// When the text is not a JSON object with both "group" and "activity", the
					// catch stores it under its own text as the key.
					trackingEditor.putString(Calendar.getInstance().getTime().getTime() + "_" + aActivityObj.getString("group") + "_" + aActivityObj.getString("activity"), activity);
				}catch(JSONException e){
					//default key 값으로 저장한다.
					trackingEditor.putString(activity, activity);
					AdbrixLogger.Logging(context, "IGAW_QA", "error occurred during callbackTrackingADBrix : " + e.toString(), ATLogger.LOG_E);
				}
			}
			
			// A single commit writes all the entries synchronously after the loop.
			trackingEditor.commit();
		}
		
		//impression 실패한 정보 재전송(tracking)을 위해 보관
		if(imp_info_list != null){
			// Each impression needs integer campaign_key and resource_key plus string space_key
			// and created_at. An entry missing any of them is logged and skipped, and the rest are
			// still stored.
			CPEPromotionImpressionDAO impressionDao = CPEPromotionImpressionDAO.getInstance();
			
			JSONObject impObj = null;
			for(int i = 0; i < imp_info_list.size(); i++){
				String aImp = imp_info_list.get(i);
				try{
					impObj = new JSONObject(aImp);
					impressionDao.setImpressionData(context, impObj.getInt("campaign_key"), impObj.getInt("resource_key"), impObj.getString("space_key"), impObj.getString("created_at"));
				}catch(JSONException e){
					AdbrixLogger.Logging(context, "IGAW_QA", "error occurred during callbackTrackingADBrix : " + e.toString(), ATLogger.LOG_E);
				}
			}
		}
	}

	/**
	 * CompleteCallBack Function
	 * @param responseString String
	 */
	public void callbackCompleteADBrix(String responseString, ArrayList<String> activity_info_list){
		try{
			// Only null is rejected here. A "" reply fails in the parser and reaches the catch,
			// which sets UNKNOWN.
			if(responseString == null)
				throw new Exception("responseResult null Error");
			
			adv_Log.Logging(TAG,"responseResult "+responseString,ATLogger.LOG_D);
			// The parser analyzes the reply before it is returned, so the result, activity list
			// and popup fields below can be read at once.
			ATCampaignJsonParser parseResult = this.parsingCompleteActivityJSON(responseString);
			boolean result = parseResult.getResult();
			if(result){
				if(parseResult.getCampaignActivity() != null && parseResult.getCampaignActivity().size() > 0){
					setCompleteCampaignList(parseResult.getCampaignActivity());
					setIsLiveCampaign(LIVE);
				}else{
					setIsLiveCampaign(NO_LIVE);
				}

				// On success, each sent activity that exists as a key in "activityForComplete" is
				// removed. Only unconfirmed activities remain stored.
				if(activity_info_list != null && activity_info_list.size() > 0){
					SharedPreferences completePref = context.getSharedPreferences("activityForComplete", Context.MODE_PRIVATE);
					SharedPreferences.Editor completeEditor = completePref.edit();
					
					for(int i = 0; i < activity_info_list.size(); i++){
						String tempActivity = activity_info_list.get(i);

						if(completePref.contains(tempActivity)){
							completeEditor.remove(tempActivity);
						}
					}
					completeEditor.commit();
				}
				//ADBrix CPE
				boolean isPopup = parseResult.getIsPopUp();
				String popupTitle = parseResult.getTitle();
				String popupMessage = parseResult.getMessage();
				int max = parseResult.getMaxStep();
				int current = parseResult.getCurrentStep();
				
				// The popup is shown only when the reply asks for one. It receives the title, the
				// message and the current and maximum step.
				if(isPopup)
					makeToastPopup(isPopup, popupTitle, popupMessage, max, current);
			}
			else{
				setIsLiveCampaign(UNKNOWN);
			}
		}catch(Exception e){
			setIsLiveCampaign(UNKNOWN);
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}

	/**
	 * Demographic CallBack Function
	 * @param responseString String
	 */
	public void callbackDemographicADBrix(String responseString){
		try{
			if(responseString == null)
				throw new Exception("responseResult null Error");
			JSONObject jsonObject = new JSONObject(responseString);
			// On success, the entire "demoForTracking" prefs file is cleared, not only the entries
			// this request carried.
			if(jsonObject.getBoolean(RESULT)){
				
				SharedPreferences trackingPref = context.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE);
				SharedPreferences.Editor trackingEditor = trackingPref.edit();
				
				trackingEditor.clear();
				trackingEditor.commit();
			}else{
				adv_Log.Logging(TAG,"callbackDemographicADBrix  false",ATLogger.LOG_D);
				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
			
		}
	}
	
	/**
	 * Referrer CallBack Function
	 * @param responseString String
	 */
	public void callbackReferrerADBrix(String responseString, ArrayList<String> activity_info_list){
		
		try{
			//Referral 요청 실패했을 경우
			if(responseString == null){
				// A null reply restores the activity list through ActivityInfoDAO. A "" reply from
				// a failed thread is not null, so it fails in the JSON parse and is restored by
				// the catch instead.
				ActivityInfoDAO.restoreReferralTrackingInfo(context, activity_info_list);
				Log.d("IGAW_QA", "ADBrixTracer, responseResult null Error");
				return;
			}
			
			Log.d("IGAW_QA", "ADBrixTracer, getReferral response String : " + responseString);
			ATRequestParameter atParam = ATRequestParameter.getATRequestParameter(context);
			JSONObject jsonObject = new JSONObject(responseString);
			
			if(jsonObject.getBoolean(RESULT)){
				//Data 값이 있는 경우
				if( !jsonObject.isNull("Data") ){
					String dataInfo = jsonObject.getString("Data");
					JSONObject dataObject= new JSONObject(dataInfo);
					// "Data" is itself a JSON string that is parsed a second time.
					// conversion_key_list is likewise a string holding a JSON array.
					JSONArray conversionArray = new JSONArray(dataObject.getString(CONVERSION_KEY_LIST));
					
					for(int i = 0; i < conversionArray.length(); i++){
						
						int key = conversionArray.getInt(i);
						Log.d("IGAW_QA", "ADBrixTracer, callbackReferrerADBrix > key : " + key);
						
						// -1 entries are ignored, and keys already in the conversion cache are
						// skipped. For example, [5, -1, 5] caches and toasts 5 once, ignores -1
						// and skips the second 5.
						if(key != -1){
							if(atParam.getConversionCache() == null || !atParam.getConversionCache().contains(key)){
								atParam.setConversionCache(key);
								
								// With no schedule, the key is still cached but no toast can be
								// found for it.
								if(schedule == null)
									continue;

									List<Engagement> engagements = schedule.getSchedule().getEngagements();

									for(int j = 0; j < engagements.size(); j++){
										Engagement engagement = engagements.get(j);
										
										if(engagement.getConversionKey() == key){
											String msg = engagement.getDisplayData().getCompleteMessage();
											AdbrixLogger.Logging(context, "IGAW_QA", "callback complete cpe by referral > msg : " + msg + ", duration : " + engagement.getDisplayData().getCompleteToastMSec(), ATLogger.LOG_D);
											
											// A toast needs a positive duration and a message that
											// is non-empty and not the literal "null".
											if(engagement.getDisplayData().getCompleteToastMSec() > 0 && msg != null && msg.length() > 0 && !msg.equals("null"))
												makeCompleteToast(context, engagement.getDisplayData().getCompleteToastMSec(), msg);
										}
									}
							}
						}
						
					}
					
					// referralKey is required. If it is missing, the exception goes to the catch
					// and the activity list is restored, even though conversion keys above were
					// already cached.
					long referralKey = dataObject.getLong(REFERRALKEY); //referrer key 추출
					
					int channelType = -1; //channel type 값
					// channel_type is optional. It stays -1 when absent and is then not stored.
					if( dataObject.has(CHANNEL_TYPE) && !dataObject.isNull(CHANNEL_TYPE) ) { //Data 값에 channel_type키가 존재하는지 여부 분석.
						channelType = dataObject.getInt(CHANNEL_TYPE);
					}
					
					Log.d("IGAW_QA", "ADBrixTracer, callbackReferrerADBrix > referralKey : " + referralKey);
					if(referralKey != -1) {
						atParam.setADBrixUserInfo_ReferralKey(referralKey);
					}
					if(channelType != -1) {
						atParam.setChannelType(channelType);
					}
					
					
					// user_no is required and is stored together with the current time in
					// milliseconds.
					long adbrix_user_no = dataObject.getLong(ADBRIX_USER_NO);
					Log.d("IGAW_QA", "ADBrixTracer, callbackReferrerADBrix > adbrix_user_no : " + adbrix_user_no);
					atParam.setADBrixUserInfo(adbrix_user_no, System.currentTimeMillis());
				}
				
				// Whenever a schedule is held, CPECompletionHandler.restoreCPEAction runs after
				// any successful result, even when "Data" was null.
				if(schedule != null){
					ATRequestParameter parameter = ATRequestParameter.getATRequestParameter(context);
					CPECompletionHandler.restoreCPEAction(context, parameter, this);
				}
			}
			else{
				// A false "Result" stores the activity list again for a later referral attempt.
				ActivityInfoDAO.restoreReferralTrackingInfo(context, activity_info_list);
				adv_Log.Logging(TAG,"callbackReferrerADBrix  false",ATLogger.LOG_D);
			
			}
		}catch(Exception e)
		{
			// Any failure while parsing or applying the reply, including a missing field, stores
			// the activity list again.
			ActivityInfoDAO.restoreReferralTrackingInfo(context, activity_info_list);
			e.printStackTrace();
			
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	public void callbackGetSchedule(String responseString){
		try{
			if(responseString == null)
				throw new Exception("responseResult null Error");
			
			AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, get schedule response result : " + responseString, ATLogger.LOG_D);
			
			try{
				// Each parsed reply replaces the static schedule. A parse exception sets it to
				// null and returns, which skips the restore and the image prefetch.
				schedule = JSON2ScheduleConverter.json2ScheduleV2(context, responseString);
				AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, schedule received, count =  " + (schedule != null ? "exist" : "null"), ATLogger.LOG_D, false);
			}catch(Exception e)
			{
				schedule = null;
				AdbrixLogger.Logging(context, "IGAW_QA", "ADBrixTracer, schedule received, but parsing error occurred -> " + e.toString(), ATLogger.LOG_D, false);
				return;
			}
			
			//V2 받은 스케줄 구조체에 컨버젼 여부 설정 확인
			ATRequestParameter parameter = ATRequestParameter.getATRequestParameter(context);
			// The CPE restore runs only once a referral key other than -1 is stored.
			if(parameter.getReferralKey() != -1)
				CPECompletionHandler.restoreCPEAction(context, parameter, this);
			
			// Theme images are fetched into the "imagecache" cache, and their callbacks ignore the
			// bitmap. This only warms the cache for later display.
			if(schedule != null){
				if(schedule.getSchedule() != null &&
						schedule.getSchedule().getMedia() != null &&
						schedule.getSchedule().getMedia().getTheme() != null){
					
					Theme theme = schedule.getSchedule().getMedia().getTheme();
					
					preDownloadImage(theme.getCirclePlayBtn());
					preDownloadImage(theme.getCloseBtn());
					preDownloadImage(theme.getMissionCheckOff());
					preDownloadImage(theme.getMissionCheckOn());
					preDownloadImage(theme.getPlayBtnAreaBG());
					preDownloadImage(theme.getSelectedAppArrow());
					preDownloadImage(theme.getSlideLeftBtn());
					preDownloadImage(theme.getSlideRightBtn());
					preDownloadImage(theme.getSquarePlayBtn());
					preDownloadImage(theme.getStepArrow());
				}
				
				// If getSchedule() is null, the theme block is skipped but this loop throws, and
				// the outer catch logs it.
				for(Promotion promotion : schedule.getSchedule().getPromotions()){
					if(promotion.getDisplay() == null)
						continue;
					
					// Each promotion has its own try, so one with a missing slide or icon does not
					// stop the others. A failure among the slides also skips that promotion's
					// icon.
					try{
						for(String item : promotion.getDisplay().getSlide().getResource()){
							CPECompletionHandler.getImageDownloader(context).download(item, null, null, null, new ImageDownloadAsyncCallback(item, null, ImageCacheFactory.getInstance().get("imagecache"), null) {
								@Override
								public void onResultCustom(Bitmap bitmap) {
									//no action
								}
							});
						}
						
						CPECompletionHandler.getImageDownloader(context).download(promotion.getDisplay().getIcon().getResource(), null, null, null, new ImageDownloadAsyncCallback(promotion.getDisplay().getIcon().getResource(), null, ImageCacheFactory.getInstance().get("imagecache"), null) {
							@Override
							public void onResultCustom(Bitmap bitmap) {
								//no action
							}
						});
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			StackTraceElement[] Trace=new Throwable().getStackTrace();
			adv_Log.Logging(TAG, Trace,e.getMessage(),ATLogger.LOG_E);
		}
	}
	
	/**
	 * Null or empty URLs are ignored, and others are trimmed before download. Exceptions are
	 * printed and never propagate to callbackGetSchedule.
	 */
	private void preDownloadImage(String url){
		try{
			if(url == null || url.length() < 1)
				return;
			
			url = url.trim();
			
			CPECompletionHandler.getImageDownloader(context).download(url, null, null, null, new ImageDownloadAsyncCallback(url, null, ImageCacheFactory.getInstance().get("imagecache"), null) {
				@Override
				public void onResultCustom(Bitmap bitmap) {
					//no action
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public void callbackCompleteCPE(String responseString, ArrayList<String> activity_info_list, ArrayList<String> imp_info_list, ArrayList<Integer> conversion_list){
		try{
			// Only null is rejected here. A "" reply fails the JSON parse, and both reach the
			// catch, which queues everything for retry.
			if(responseString == null)
				throw new Exception("complete CPE null Error");
		
			Log.d("IGAW_QA","ADBrixTracer, callbackReferrerADBrix > responseString : " + responseString);
			ATRequestParameter atParam = ATRequestParameter.getATRequestParameter(context);
			JSONObject jsonObject = new JSONObject(responseString);
			
			// A false result or a null "Data" stores the tracking lists and queues every sent
			// conversion key in the retry DAO before returning.
			if(!jsonObject.getBoolean(RESULT) || jsonObject.isNull("Data"))
			{
				//실패한 정보 재전송(tracking)을 위해 보관
				this.restoreTrackingInfo(context, activity_info_list, imp_info_list);
				
				ConversionDAOForRetryCompletion retryDao = ConversionDAOForRetryCompletion.getDAO(context);
				for(int conversion : conversion_list)
					retryDao.updateOrInsertConversionForRetry(conversion);
				
				AdbrixLogger.Logging(context, "ADBrixTracer", "complete cpe error : result false", ATLogger.LOG_D, false);
				return;
			}
			
			String dataInfo = jsonObject.getString("Data");
			JSONObject dataObject = new JSONObject(dataInfo);
			
			// When conversion_result is absent, the sent keys are neither cached nor queued for
			// retry.
			if( dataObject.has(CONVERSION_RESULT) && !dataObject.isNull(CONVERSION_RESULT)){
				JSONArray results = dataObject.getJSONArray(CONVERSION_RESULT);
				JSONObject result = null;
				
				SharedPreferences conversionPref = context.getSharedPreferences("completeConversions", Context.MODE_PRIVATE);
				SharedPreferences.Editor conversionEditor = conversionPref.edit();
				ArrayList<Integer> performedEngagement = new ArrayList<Integer>();
				
				for(int i = 0; i < results.length(); i++){
					result = results.getJSONObject(i);

					// Entries missing conversion_key or result_code are skipped without any retry.
					if(result.has(CONVERSION_KEY) && !result.isNull(CONVERSION_KEY) && result.has(RESULT_CODE) && !result.isNull(RESULT_CODE)){
						int conversionKey = result.getInt(CONVERSION_KEY);
						int resultCode = result.getInt(RESULT_CODE);
						
						Engagement engagement = null;
						// The engagement is found by a linear scan on conversion key. It stays
						// null when there is no schedule or no match.
						if(schedule != null)
						for(Engagement eng : schedule.getSchedule().getEngagements()){
							if(eng.getConversionKey() == conversionKey){
								engagement = eng;
								break;
							}
						}

						// ATCode.SUCCESS caches the key and may toast. Any other code queues the
						// key in the retry DAO instead.
						if(resultCode == ATCode.SUCCESS){
							atParam.setConversionCache(conversionKey);

							if(engagement != null){
								String msg = engagement.getDisplayData().getCompleteMessage();
								AdbrixLogger.Logging(context, "IGAW_QA", "callback complete cpe > msg : " + msg + ", duration : " + engagement.getDisplayData().getCompleteToastMSec(), ATLogger.LOG_D, false);
								
								if(engagement.getDisplayData().getCompleteToastMSec() > 0 && msg != null && msg.length() > 0 && !msg.equals("null"))
									makeCompleteToast(context, engagement.getDisplayData().getCompleteToastMSec(), msg);
							}
							
							AdbrixLogger.Logging(context, "IGAW_QA", "callback complete cpe > key : " + conversionKey, ATLogger.LOG_D, false);
						}else{
							ConversionDAOForRetryCompletion retryDao = ConversionDAOForRetryCompletion.getDAO(context);
							retryDao.updateOrInsertConversionForRetry(conversionKey);
							AdbrixLogger.Logging(context, "IGAW_QA", "callback complete cpe error occurred : resultCode = " + resultCode, ATLogger.LOG_D, false);
						}
						
						// The key is removed from "completeConversions" whatever the outcome, with
						// one commit per entry.
						conversionEditor.remove(conversionKey + "");
						conversionEditor.commit();
					}
				}
			}
			
		}catch(Exception e)
		{
			// Any failure gets the same retry storage as a false result. An exception during that
			// storage is swallowed.
			try{
				//실패한 정보 재전송(tracking)을 위해 보관
				this.restoreTrackingInfo(context, activity_info_list, imp_info_list);
				
				ConversionDAOForRetryCompletion retryDao = ConversionDAOForRetryCompletion.getDAO(context);
				for(int conversion : conversion_list)
					retryDao.updateOrInsertConversionForRetry(conversion);
				
				
				AdbrixLogger.Logging(context, "IGAW_QA", "callback complete cpe error occurred -> " + e.toString() + e.getMessage(), ATLogger.LOG_D, false);
				e.printStackTrace();
			}catch(Exception iex){
				
			}
		}
	}
	
	/**
	 * A LENGTH_SHORT toast is shown again every 100 ms until msec runs out, which keeps it visible
	 * for about msec. For example, 3000 ms gives about 30 re-shows. CountDownTimer needs a Looper
	 * thread, which the handler callbacks provide.
	 */
	private void makeCompleteToast(Context context, long msec, String msg){
		if(msec > 0 && msg != null && msg.length() > 0 && !msg.equals("null")){
			final Toast popupToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			popupToast.show();
			
			// keep re-showing the toast until msec elapses
			CountDownTimer timer = new CountDownTimer(msec, 100) {
				   public void onTick(long millisUntilFinished) {
					   popupToast.show();
				   }

				   public void onFinish() {
					   popupToast.show();
				   }
				};

			timer.start();
		}
		
    }
	
	private ATCampaignJsonParser parsingCompleteActivityJSON(String responseString) throws Exception, JSONException{
		
		ATCampaignJsonParser activity_Json = new ATCampaignJsonParser(responseString);
		activity_Json.AnalyzeCampaignActivityResponse();
		return activity_Json;
				
	}

	/**
	 * Returns the static list shared by all instances. It is null until a completion reply has
	 * listed activities.
	 */
	public List<String> getCompleteCampaignList() {
		return completeCampaignList;
	}

	public static void setCompleteCampaignList(List<String> completeCampaignList) {
		ADBrixTracer.completeCampaignList = completeCampaignList;
		
	}
	
	/**
	 * Any int is accepted. The callers in this class pass only LIVE, NO_LIVE or UNKNOWN.
	 */
	public void setIsLiveCampaign(int live){
		this.isLiveCampaign = live;
	}
	
	public int getIsLiveCampaign(){
		return this.isLiveCampaign;
	}
}
