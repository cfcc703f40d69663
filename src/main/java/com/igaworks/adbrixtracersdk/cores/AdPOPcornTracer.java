/*
 * Sends activity-tracking requests to a remote mobile service and queues failed activities for a
 * later report to a separate monitoring endpoint. connect builds a signed query string with
 * getRequestParam, picks a staging, HTTPS or plain HTTP URL from the shared static param, and
 * starts a daemon HttpThread or HttpsThread. The thread posts its outcome to threadHandler, which
 * routes a success to callbackActivateAdPOPcorn and a failure to requestErrorHandler. Failures are
 * retried through RETRY_COUNT, after which the activity id is stored in the "TracerForCS"
 * preferences; sendCallForCS later sends all stored ids through connectForCS, and a successful
 * reply clears them. Because param and the loggers are static, every instance shares one app key,
 * vendor and flag set, and the last constructor call wins.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.adbrixtracersdk.interfaces.ADBrixTracerStyler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPOPcornTracer {

	protected ATLogger logger = new ATLogger();
	/**
	 * These are static, so they are shared by every instance; the constructor writes into param,
	 * and a second instance overwrites the settings the first one uses.
	 */
	private static ATLogger adv_Log = new ATLogger();
	private static ATGetPUID adv_getPUID = new ATGetPUID();
	private static ATParameter param = new ATParameter();
	
	private static final String ADPOPCORNHTTP_TAG = "ADPOPCORNHTTP_TAG";
	/**
	 * Every URL ends in "querystring=", so connect and connectForCS append the encoded parameter
	 * string directly after it, with no further separator.
	 */
	private static final String CALL_MOBILE_SERVICE_URL = "http://live.adbrix.igaworks.com/AdPOPcorn/2/Api/Mobile/mobileservice.svc/MobileTracerEncode?querystring=";
	private static final String CALL_MOBILE_SERVICE_URL_FOR_HTTPS = "https://live.adbrix.igaworks.com/AdPOPcorn/2/Api/Mobile/mobileservice.svc/MobileTracerEncode?querystring=";
	private static final String CALL_CS_SERVICE_URL = "http://live.adbrix.igaworks.com/adpopcorn/2/system/monitoring/monitoringservice.svc/WriteMonitoringLogEncoded?querystring=";
	private static final String CALL_CS_SERVICE_URL_FOR_HTTPS = "https://live.adbrix.igaworks.com/adpopcorn/2/system/monitoring/monitoringservice.svc/WriteMonitoringLogEncoded?querystring=";
	private static final String CALL_MOBILE_SERVICE_STAGE_URL = "http://staging.igaworks.com/AdPOPcorn/2/Api/Mobile/mobileservice.svc/MobileTracerEncode?querystring=";
	private static final String CALL_CS_SERVICE_STAGE_URL = "http://staging.igaworks.com/adpopcorn/2/system/monitoring/monitoringservice.svc/WriteMonitoringLogEncoded?querystring=";

	
	/**
	 * Counts consecutive failures for this instance. callbackActivateAdPOPcorn resets it on any
	 * non-null response, requestErrorHandler resets it after the third failure, and
	 * init_RETRY_COUNT resets it from outside.
	 */
	private int RETRY_COUNT = 0;

	protected Context context;
	
	/**
	 * Points at the "TracerForCS" preferences when it is used. Each stored entry has the activity
	 * id as both key and value, so the file acts as a set of ids waiting to be reported.
	 */
	private SharedPreferences tracerPref = null;
	private SharedPreferences.Editor tracerPrefEditor;
	
	/**
	 * These are the msg.what codes that threadHandler switches on. A GET_ERROR_DES message carries
	 * the original request type in arg1.
	 */
	private static final int GET_ERROR_DES = 0;
	private static final int GET_SUCCESS_DES = 1;
	private static final int SEND_TO_CS_MESSAGE = 2;
	/**
	 * For this type, threadHandler does nothing and requestErrorHandler returns before counting a
	 * retry.
	 */
	static final int TRACKING_DES=3;

	/**
	 * Only context is kept per instance; the other five arguments go into the static param and so
	 * apply to every instance.
	 */
	public AdPOPcornTracer(String appkey, String hashkey, String vendor, boolean security_enable, boolean test_server_enable, Context ctx) {
		super();
		
		this.context = ctx;
		
		param.setAppkey(appkey);
		param.setVendor(vendor);
		param.setHashKey(hashkey);
		param.setSecurity_enable(security_enable);
		param.setTest_server_enable(test_server_enable);
	}

	/**
	 * Exceptions from ATParserModel are not caught here; they reach the catch in
	 * callbackActivateAdPOPcorn, which logs them, and no retry follows.
	 */
	private ATParserModel ParsingActivateJSON(String responseString) throws Exception, JSONException {
		ATParserModel activity_Json = new ATParserModel(responseString);
		activity_Json.AnalyzeActivateResponse();
		
		return activity_Json;
	}
	
	/**
	 * Runs on the handler's thread. A null response counts as a failure and enters the retry path,
	 * while a non-null one always ends the retry cycle, even when the server reports an
	 * unsuccessful result.
	 */
	private void callbackActivateAdPOPcorn(String httpResponse, String req_activity){
		try {
			if(httpResponse == null) {
				adv_Log.Logging("[TRACER]", "callbackActivateAdPOPcorn >> httpResposne = null ", ATLogger.LOG_D);
				// The exception is null, so requestErrorHandler logs nothing and only counts the
				// retry; GET_ERROR_DES is not TRACKING_DES, so the retry does happen.
				requestErrorHandler(null, GET_ERROR_DES, req_activity);
			}
			else {
				// The reset comes before parsing, so a body that fails to parse still clears the
				// counter.
				RETRY_COUNT = 0;
				ToastLog("activate AdPOPCorn Serivce");	
				ATParserModel parseResult = ParsingActivateJSON(httpResponse);
			
				adv_Log.Logging("[TRACER]", "JSON STRING " + httpResponse, ATLogger.LOG_D);

				String result = String.valueOf(parseResult.GetActivateResponseResult());
				String resultCode = String.valueOf(parseResult.GetActivateResponseResultCode());
				
				// ConnectResult decides between showing the CPE toast popup and queuing the
				// activity for the report.
				ConnectResult(parseResult.GetActivateResponseResult(), 
						parseResult.GetActivateResponseMessage(), 
						parseResult.GetActivateResponseResultCode(), 
						parseResult.getIsCPE(), 
						parseResult.getIsPopup(), 
						parseResult.getPopup_title(), 
						parseResult.getPopup_message(), 
						parseResult.getMax(), 
						parseResult.getCurrent(), 
						req_activity);
						
				ToastLog("RESULT : " + result);
				ToastLog("RESULT CODE : " + resultCode);
				ToastLog("MESSAGE : " + parseResult.GetActivateResponseMessage());
			}
		} catch(Exception e){
			ToastLog("deactivate AdPOPcorn Service");
			e.printStackTrace();
			// Trace is the stack at this catch block, not the stack of e; only e's message reaches
			// the logger.
			StackTraceElement[] Trace= new Throwable().getStackTrace(); 
			adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
		}
	}
	
	/**
	 * Returns as soon as the thread starts; the server reply arrives later on threadHandler. A
	 * null req_activity is resolved to param.getActivityId() both here and in the thread
	 * constructors.
	 */
	public void connect(String req_activity) {
		ToastLog("call adPopcorn service");
		try {
			String requestUrl;

			if (getRequestParam(req_activity) == null)
				throw new Exception("requestUrl Error");
            
			// The test flag takes priority, so a staging request goes over plain HTTP even when
			// security_enable is true.
			if (param.isTest_server_enable()) {
				requestUrl = CALL_MOBILE_SERVICE_STAGE_URL + ATBase64.encodeString(getRequestParam(req_activity));
				
				HttpThread thread = new HttpThread(requestUrl, GET_SUCCESS_DES, req_activity);
	            // Daemon threads do not keep the process alive if the app exits while a request is
	            // still open.
	            thread.setDaemon(true);
	            thread.start();
				
			}	
			else if (param.isSecurity_enable()) {
				requestUrl = CALL_MOBILE_SERVICE_URL_FOR_HTTPS + ATBase64.encodeString(getRequestParam(req_activity));
				
				HttpsThread thread = new HttpsThread(requestUrl, GET_SUCCESS_DES, req_activity);
	            thread.setDaemon(true);
	            thread.start();
			}
			else {
				requestUrl = CALL_MOBILE_SERVICE_URL + ATBase64.encodeString(getRequestParam(req_activity));
		
				HttpThread thread = new HttpThread(requestUrl, GET_SUCCESS_DES, req_activity);
	            thread.setDaemon(true);
	            thread.start();
			}
			
			// These logs run after start(), so they can appear after the thread has already posted
			// its result.
			logger.Logging("[TRACER]", "  ", ATLogger.LOG_D);
			logger.Logging("[TRACER]", "TRACER Ver. " + ATUpdateLog.VERSION, ATLogger.LOG_D);
			
			logger.Logging("[TRACER]", "TRACER connect url " + requestUrl, ATLogger.LOG_D);
			logger.Logging("[TRACER]", "TRACER connect param " + getRequestParam(req_activity), ATLogger.LOG_D);

		} catch (Exception e) {
			ToastLog("ERROR : CONNECTION URL");					
			e.printStackTrace();
			StackTraceElement[] Trace= new Throwable().getStackTrace(); 
			adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
		}
	}

	/**
	 * Builds the unencoded query string and recomputes the puid and signature on each call.
	 * Example: puid P, app key A, vendor V and activity X give
	 * "puid=P&appKey=A&vendor=V&pudid=&signedValue=<hex>&version=...&activityId=X&ptype=android&model=<device>".
	 * Values are inserted by String.format as they are, and connect then passes the whole string
	 * through ATBase64.encodeString.
	 */
	public String getRequestParam(String req_activity) {

		String requestUrl = "";

		String pudid = "";
		
		//puid 값 획득
		String puid = adv_getPUID.getAESPuid(context); 
		String appkey = param.getAppKey();
		String vendor = param.getVendor();
		
		if(pudid == null){ 
			pudid = ""; 
		}
		
		String signedValue = ""; // HMACMD5(puid + appkey + vendor + pudid, hashkey)
		String key = param.getHashKey();
		String activityId;
		// A null req_activity falls back to the activity id stored in the shared param at the time
		// of this call.
		if(req_activity == null){
			activityId = param.getActivityId();	
		}
		else{
			activityId = req_activity;
		}
		
					
		String model = "";
		String platform = "android";
		// An empty or null Build.MODEL leaves model as the empty string, so the model field is
		// still present but blank.
		if (Build.MODEL != null && !Build.MODEL.equalsIgnoreCase("")) {
			model = Build.MODEL;
		}
		
		try {
			
			// A thrown HMAC error is only printed, and signedValue stays "", so the request is
			// still sent, unsigned.
			signedValue = calcHmac(key, puid + appkey + vendor + pudid);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String urlFormat2 = "puid=%s&appKey=%s&vendor=%s&pudid=%s&signedValue=%s&version=%s&activityId=%s&ptype=%s&model=%s";
		requestUrl = String.format(urlFormat2, puid,
					appkey, vendor, pudid, signedValue, ATUpdateLog.VERSION,
					activityId, platform, model);

		return requestUrl;
	}

	/**
	 * Switches toast logging through static ATLogger methods, so the setting affects all
	 * instances.
	 */
	public void setLog(boolean isLog) {// log출력 여부
		if (isLog) {
			ATLogger.EnableToastLog();
		} else {
			ATLogger.DisableToastLog();
		}
	}

	private void ToastLog(String message) {
		ATLogger.ToastLog(message, context);
	}

	/**
	 * Success shows the toast popup only for CPE results, and isPopup is checked inside
	 * makeToastPopup. Failure queues the activity only for codes 4700 and ATCode.ERRORCODE_4900;
	 * other failure codes are ignored, and nothing here retries.
	 */
	public void ConnectResult(boolean isSuccess, String message,
			int resultCode, boolean isCPE, boolean isPopup, String popupTitle,
			String popupMessage, int max, int current, String req_activity) 
	{
		if(isSuccess) 
		{
			// CPE 결과인경우
			if(isCPE) {
				makeToastPopup(isPopup, popupTitle, popupMessage, max, current);
			}
		} 
		else 
		{
			// ResultCode 4700 or 4900: remember the activity for the CS report
			if (resultCode == 4700 || resultCode == ATCode.ERRORCODE_4900) {
				adv_Log.Logging("[TRACER]", "Result Code : " + resultCode, ATLogger.LOG_D);
				
				String activityId = req_activity;
				
				// This is the same preferences file that requestErrorHandler fills and that
				// sendCallForCS and callbackActivateAdPOPcornForCS read and clear.
				tracerPref = context.getSharedPreferences ("TracerForCS", Context.MODE_PRIVATE); 
				
				// The contains check keeps one entry per activity id, so a repeated failure for
				// the same id neither duplicates nor rewrites it.
				if(!tracerPref.contains(activityId)){
					tracerPrefEditor = tracerPref.edit();
	        		tracerPrefEditor.putString(activityId, activityId);
	        		
	        		tracerPrefEditor.commit();
        		}
			}
		}
	}
	
	/**
	 * Builds a custom Toast view sized from the current display and the static styler values. In
	 * those values, 0 means use the default, except alpha, where -1 does. The popup is a title row
	 * with a one-pixel divider above a message row, and a timer re-shows it to stretch its
	 * lifetime.
	 */
	public void makeToastPopup(boolean isPopup, String popupTitle, String popupMessage, int max, int current) {
		if( isPopup ) 
		{	
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			int width = display.getWidth();
			int height = display.getHeight();
			
			//ADBrixTracerStyler 클래스를 통해 설정한 값 반영, 설정하지 않을 경우 기본값으로 표시
			int custom_width;
			if(ADBrixTracerStyler.toastPopup.toast_width == 0) {
				custom_width = (int) (width * 0.8);
			} else {
				// toast_width is a percentage of the screen width: on a 1080-pixel-wide display,
				// 50 gives 540 pixels, and 0 falls back to 80 percent, or 864 pixels.
				custom_width = (int) (width * (ADBrixTracerStyler.toastPopup.toast_width *0.01));
			}
			
			int custom_x;
			if(ADBrixTracerStyler.toastPopup.positionX == 0) {
				custom_x = 0;
			} else {
				custom_x = ADBrixTracerStyler.toastPopup.positionX;
			}
			
			int custom_y;
			if(ADBrixTracerStyler.toastPopup.positionY == 0) {
				custom_y = 0;
			} else {
				custom_y = ADBrixTracerStyler.toastPopup.positionY;
			}
			
			int alpha;
			// GradientDrawable alpha runs from 0 to 255, and 0 is a real value meaning fully
			// transparent, so -1 marks "not set" and maps to 100.
			if(ADBrixTracerStyler.toastPopup.alpha == -1) {
				alpha = 100;
			} else {
				alpha = ADBrixTracerStyler.toastPopup.alpha;
			}
			
			// 0 gives 3000 ms of re-showing. A set value is reduced by 3000 and floored at 0: 5000
			// gives 2000 ms, and 2000 gives 0, so the timer finishes at once and only the initial
			// show and the onFinish show remain.
			int toast_duration;
			if(ADBrixTracerStyler.toastPopup.toast_duration == 0) {
				toast_duration = 3000;
			} else {
				toast_duration = ADBrixTracerStyler.toastPopup.toast_duration - 3000;
				if(toast_duration <= 0){
					toast_duration = 0;
				}
			}
			
			int title_gravity;
			if(ADBrixTracerStyler.toastPopup.title_gravity == 0) {
				title_gravity = Gravity.LEFT;
			} else{
				title_gravity = ADBrixTracerStyler.toastPopup.title_gravity;
				
			}
			
			int message_height;
			if ( ADBrixTracerStyler.toastPopup.popup_message_height == 0 ) {
				message_height = (int) (height * 0.15);
			} else {
				message_height = (int) ( height * (ADBrixTracerStyler.toastPopup.popup_message_height * 0.01));
			}
			
			// This one drawable becomes the background of titleLayer, FirstLayer and ToastMessage,
			// so all three share its styler alpha and corner radius.
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
			gd.setColor(Color.BLACK);
			gd.setAlpha(alpha);
			gd.setSize(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			gd.setCornerRadius(5);
			
			LinearLayout toastLayout = new LinearLayout(context);
			toastLayout.setOrientation(LinearLayout.VERTICAL);
			LayoutParams toastParams = new LayoutParams(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			toastLayout.setLayoutParams(toastParams);
			toastLayout.setPadding(5, 5, 5, 5);
			
			GradientDrawable gd_toastLayout = new GradientDrawable();
			gd_toastLayout.setShape(GradientDrawable.RECTANGLE);
			gd_toastLayout.setColor(Color.BLACK);
			// The outer layout always uses alpha 100, whatever the styler alpha is; the inner
			// layers draw over it, so the overall darkness adds up.
			gd_toastLayout.setAlpha(100);
			gd_toastLayout.setSize(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			gd_toastLayout.setCornerRadius(5);
			
			toastLayout.setBackgroundDrawable(gd_toastLayout);
			
			LinearLayout titleLayer = new LinearLayout(context);
			titleLayer.setOrientation(LinearLayout.VERTICAL);
			LayoutParams titleLayerParams = new LayoutParams(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLayer.setPadding(3, 3, 3, 0);
			titleLayer.setLayoutParams(titleLayerParams);
			titleLayer.setBackgroundDrawable(gd);
			
			LayoutParams titleParams = new LayoutParams(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView titleView =  new TextView(context);
			
			titleView.setLayoutParams(titleParams);
			titleView.setTextColor(Color.WHITE);
			titleView.setText(popupTitle);
			// The styler gravity is combined with CENTER_VERTICAL, so it only controls the title's
			// horizontal alignment.
			titleView.setGravity(title_gravity | Gravity.CENTER_VERTICAL);
			titleView.setPadding(5, 3, 5, 3);
			
			titleLayer.addView(titleView);
			
			ImageView border = new ImageView(context);
			// A 1-pixel-high gray ImageView across the full width forms the divider between the
			// title and the message.
			LayoutParams borderParams = new LayoutParams(custom_width, 1);
			border.setLayoutParams(borderParams);
			border.setBackgroundColor(Color.GRAY);
			titleLayer.addView(border);
			
			toastLayout.addView(titleLayer);
			
			LinearLayout FirstLayer = new LinearLayout(context);
			
			FirstLayer.setOrientation(LinearLayout.HORIZONTAL);
		
			LayoutParams FirstParams = new LayoutParams(custom_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			FirstLayer.setPadding(3, 3, 3, 3);
			FirstLayer.setLayoutParams(FirstParams);
			FirstLayer.setBackgroundDrawable(gd);
			
			TextView ToastMessage = new TextView(context);
			LayoutParams MessageParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			ToastMessage.setBackgroundDrawable(gd);
			ToastMessage.setGravity(Gravity.TOP | Gravity.LEFT);
			ToastMessage.setLayoutParams(MessageParams);
			
			ToastMessage.setPadding(10, 10, 10, 10);
			ToastMessage.setTextColor(Color.WHITE);
			ToastMessage.setText(popupMessage);
			
			FirstLayer.addView(ToastMessage);
			
			toastLayout.addView(FirstLayer);
			
			// Declared final so that the anonymous CountDownTimer can call show() on it.
			final Toast popupToast = new Toast(context);
			
			popupToast.setView(toastLayout);
			
			// With Gravity.CENTER, custom_x and custom_y are pixel offsets from the screen centre;
			// the default 0,0 centres the popup.
			popupToast.setGravity(Gravity.CENTER, custom_x, custom_y);

			popupToast.show();
				
			// show the toast again every 100 ms to keep it visible for toast_duration
			new CountDownTimer(toast_duration, 100) {

			     // Each tick, every 100 ms, and the final callback call show() again on the same
			     // Toast.
			     public void onTick(long millisUntilFinished) {popupToast.show();}

			     public void onFinish() {popupToast.show();}

			  }.start();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size with 15-pixel rounded corners and leaves the
	 * input unchanged. A rounded rectangle is drawn as a mask, and SRC_IN then keeps source pixels
	 * only where the mask is opaque, so the corners end up transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 15;

		paint.setAntiAlias(true);
		// Clears the new canvas to fully transparent so that the area outside the rounded
		// rectangle stays clear after SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;

	}
	
	/**
	 * Returns the HMAC-MD5 of src under key as lowercase hex, which is 32 characters for MD5's 16
	 * bytes. Both strings are turned into bytes with the platform default charset. A null or empty
	 * key logs and returns "" without computing anything.
	 */
	private String calcHmac(String key, String src) throws Exception {
		if (key == null || key.equalsIgnoreCase("")) {
			Log.d("[TRACER]", "SECRET KEY ERROR");
			return "";
		}
		
		SecretKeySpec sk = new SecretKeySpec( key.getBytes(), "HmacMD5" );
		
		Mac mac = Mac.getInstance("HmacMD5");		
				
		mac.init(sk);
		
		byte[] rawHmac = mac.doFinal( src.getBytes() );
		
		return byteToString(rawHmac);
	}
	
	/**
	 * Turns each signed byte into two hex digits: -1 becomes 255 and then "ff", and 10 becomes
	 * "0a" because of the padding zero added below 16.
	 */
	private String byteToString(byte[] b) {
		StringBuffer s = new StringBuffer();
		int d;
		for(int i=0; i<b.length; i++){
			d = b[i];
			d += (d<0) ? 256 : 0;
			if (d<16) s.append("0");
			s.append(Integer.toString(d, 16));
		}
		return s.toString();
	}
	

	/**
	 * Performs one GET with the Apache client on a background thread, with 3-second connect and
	 * socket timeouts, and reports the outcome to threadHandler. A null req_activity is resolved
	 * to param.getActivityId() when the thread is constructed, not when it runs.
	 */
	class HttpThread extends Thread {
		private String url = "";
		private int requestType = GET_SUCCESS_DES;
		private String req_activity = "";
		
		public HttpThread(String url_, int requestType, String req_activity) {
			this.url = url_;
			this.requestType = requestType;
			
			this.req_activity = (req_activity == null) ? param.getActivityId() : req_activity;
		}

		public void run() {
			try {
				// DefaultHttpClient 생성
				HttpClient httpClient = new DefaultHttpClient();
				// GET 객체 생성
				HttpGet httpGet = new HttpGet(url);
				
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 3 * 1000); // 시간초과
				HttpConnectionParams.setSoTimeout(params, 3 * 1000); // 시간초과
				

				String httpResponseString = "";

				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				// The body is read before the status check, so a non-200 reply is still consumed
				// and then turned into an exception for the error path.
				httpResponseString = EntityUtils.toString(httpEntity);
				if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)
					throw new Exception("response code " + httpResponse.getStatusLine().getStatusCode());

				Message message = new Message();
				message.what = requestType;
				message.obj = httpResponseString;

				Bundle data = new Bundle();
				data.putString("req_activity", req_activity);
				message.setData(data);
				
				threadHandler.sendMessage(message);

			} catch (Exception e) {
				// Failures of the report request are only logged: they never reach threadHandler,
				// so they are not retried and the stored ids stay in place.
				if(requestType == SEND_TO_CS_MESSAGE){
			    	// Logging Exception
			    	e.printStackTrace();
					StackTraceElement[] Trace= new Throwable().getStackTrace(); 
					adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
			    }
				
				else{
					// arg1 keeps the original request type so that requestErrorHandler can skip
					// retries for TRACKING_DES.
					Message message = new Message();
					message.what = GET_ERROR_DES;
					message.arg1 = requestType;
					message.obj = e;
					
					Bundle data = new Bundle();
					data.putString("req_activity", req_activity);
					message.setData(data);
	
					threadHandler.sendMessage(message);
				}
			}
		}

	}
	
	/**
	 * Makes the same request as HttpThread through HttpsURLConnection and the platform-delegating
	 * host name verifier, posting the same message shapes to threadHandler.
	 */
	class HttpsThread extends Thread{
		private String urlString = "";
		private int requestType = GET_SUCCESS_DES;
		private String req_activity = "";
		
		
		public HttpsThread(String url_, int requestType, String req_activity){
			
			this.urlString = url_;
			this.requestType = requestType;
			this.req_activity = (req_activity == null) ? param.getActivityId() : req_activity;
		}
		
		@Override
		public void run() {
			StringBuilder resultJson = new StringBuilder();
			BufferedReader br = null;
			
			try{
				
				URL url = new URL(urlString);

				HttpURLConnection conn = null;

				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				conn = https;

				if (conn != null) {
					conn.setConnectTimeout(3 * 1000); // 시간초과 3 seconds 처리.
					conn.setUseCaches(false);
					// getResponseCode sends the request and waits for the status line; the
					// 3-second connect timeout applies here.
					int resultcode = conn.getResponseCode();

					if (resultcode == HttpsURLConnection.HTTP_OK){

						br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						
						while(true){

							String line = br.readLine();
							if(line == null){ 
								br.close();
								break;
							}
							// Each line gets a '\n' appended, so the posted string always ends
							// with a newline when the body is not empty.
							resultJson.append(line + '\n');
						}
					}

					// The connection is closed first, and only then is a non-200 status turned
					// into an exception, so the error path also runs after disconnecting.
					conn.disconnect();
					if (resultcode != HttpsURLConnection.HTTP_OK)
						throw new Exception("response code " + resultcode);
					
					Message message = new Message();
					message.what = requestType;
					message.obj = resultJson.toString();

					Bundle data = new Bundle();

					data.putString("req_activity", req_activity);

					message.setData(data);
					
					threadHandler.sendMessage(message);
				}
			
			} catch (Exception e) {
				if(requestType == SEND_TO_CS_MESSAGE){
			    	// Logging Exception
			    	e.printStackTrace();
					StackTraceElement[] Trace= new Throwable().getStackTrace(); 
					adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
			    }
				
				else{
					Message message = new Message();
					message.what = GET_ERROR_DES;
					message.arg1 = requestType;
					message.obj = e;

					Bundle data = new Bundle();
	
					data.putString("req_activity", req_activity);
	
					message.setData(data);
					
					threadHandler.sendMessage(message);
				}
			}
		}
	}
	/**
	 * Builds a network-error dialog whose single button, labelled with button, only dismisses it.
	 * A failure while building or showing it is reported as a short toast instead.
	 */
	private void showRetryPopup(String button, boolean retry){
		
		try {
			ATConstant atc = new ATConstant();
			
			AlertDialog.Builder retry_popup = new AlertDialog.Builder(context);
			
			retry_popup.setTitle(atc.network_error_title).setMessage(atc.network_error_message);

			retry_popup.setPositiveButton(button, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			retry_popup.show();
			
		} catch (Exception e) {
			Toast.makeText(context, "Exception\n" + e.getMessage(), Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * Logs e when it is present and skips retry counting for TRACKING_DES. For the other types,
	 * the first failure takes the count from 0 to 1 and the second to 2, each reconnecting at
	 * once; the third reaches 3, queues the activity for the report and resets the count. The
	 * result is at most three attempts per cycle.
	 */
	private void requestErrorHandler(Exception e, int requestType, String req_activity){
		
		if(e!=null){
			StackTraceElement[] Trace= new Throwable().getStackTrace(); 
			adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.toString(), ATLogger.LOG_E);
		}
		
		if(requestType == TRACKING_DES){
			return;
		}
		
		Log.d("AdPOPcornTracer", "requestErrorHandler >> RETRY_COUNT : \t"+RETRY_COUNT);
		RETRY_COUNT++;
		
		
		if(RETRY_COUNT < 3) {
			// The reconnect starts with no delay, and req_activity is already resolved, so the
			// retry targets the same activity.
			connect(req_activity);
		} 
		
		else if(RETRY_COUNT == 3){
			// after the third failure, keep the activity for the CS report
			String activityId = req_activity;
			
			tracerPref = context.getSharedPreferences ("TracerForCS", Context.MODE_PRIVATE); 
			
			if(!tracerPref.contains(activityId)){
				tracerPrefEditor = tracerPref.edit();
        		tracerPrefEditor.putString(activityId, activityId);
        		
        		tracerPrefEditor.commit();
    		}
        	// The reset lets the next failure start a fresh cycle of three attempts.
        	RETRY_COUNT = 0;
		}
	}

	


	/**
	 * A Handler built without a Looper binds to the thread that constructs this instance, so that
	 * thread needs a Looper; every callback, toast and dialog in this class runs on it.
	 */
	Handler threadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case GET_ERROR_DES:
				ToastLog("connection error");
				// For GET_ERROR_DES, obj is always the Exception caught in a thread, or null is
				// never posted, so the cast holds for messages coming from these threads.
				requestErrorHandler((Exception) msg.obj, msg.arg1, msg.getData().getString("req_activity"));
				break;
			case GET_SUCCESS_DES:
				ToastLog("connection success " + msg);
				callbackActivateAdPOPcorn((String) msg.obj, msg.getData().getString("req_activity"));
				break;
			case SEND_TO_CS_MESSAGE:
				
				ToastLog("connection success " + msg);
				// A report reply does not use req_activity; the result alone decides whether the
				// stored ids are cleared.
				callbackActivateAdPOPcornForCS((String) msg.obj);
				break;
			case TRACKING_DES:
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Stores the activity number as its decimal string in the shared param.
	 */
	public void setActivity(int act){		
		param.setActivity(Integer.toString(act));
	}
	
	public void setActivityId(String activityId){
		param.setActivityId(activityId);
	}
	
	public void setCompleteId(int completeId){
		param.setCompleteId(completeId);
	}
	

	/**
	 * Shows an AlertDialog with a confirm button when isPopup is set, adding a progress bar and a
	 * percentage line only when limit is above 1. The dialog is shown only when both title and
	 * message are non-null and non-empty.
	 */
	public void makePopup(boolean isPopup, String title, String message, int limit, int current){
		if(isPopup){
			try {
				ATConstant atc = new ATConstant();
				AlertDialog.Builder cpe_popup = new AlertDialog.Builder(context);

				cpe_popup.setTitle(title).setMessage(message);

				if(limit > 1){
					LinearLayout layout = new LinearLayout(context);
					layout.setPadding(15, 0, 15, 0);
					layout.setOrientation(LinearLayout.VERTICAL);
					ProgressBar pBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
					pBar.setMax(limit);
					pBar.setProgress(current);
					TextView tv2 = new TextView(context);
					// The percentage uses integer division: current 3 and limit 7 give 300 / 7 =
					// 42. limit is above 1 here, so there is no division by zero.
					tv2.setText(atc.process + (current * 100 / limit) + " %" + atc.complete);
					tv2.setGravity(Gravity.RIGHT);
					layout.addView(pBar);
					layout.addView(tv2);
					cpe_popup.setView(layout);
				}

				cpe_popup.setPositiveButton(atc.confirm, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				if(title != null && message != null){
					if(!title.equals("") && !message.equals("")){
						cpe_popup.show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(context, "Exception\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
				
			}
		}
	}
	
	// checks the host name with the platform's default verifier
	final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) 
        {
            // Every host name checked is written to the debug log before the check is delegated.
            Log.d("HostnameVerifier", "String : " +hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        } 
    };
    
    //:TEST 전송상태 체크
    public int getRETRY_COUNT(){
    	
    	// Reports the current position in the retry cycle, from 0 to 2 between calls, since it is
    	// reset on reaching 3.
    	return RETRY_COUNT;
    }
    
    public void init_RETRY_COUNT(){
    	RETRY_COUNT=0;
    }
    
    
    //*sendTOCS
    
    private final String RESULT = "Result";
	private final String RESULTCODE = "ResultCode";
	private final String MESSAGE = "ResultMsg";

	/**
	 * These three fields are filled by AnalyzeActivateResponseForCS and only read for logging in
	 * callbackActivateAdPOPcornForCS; each call overwrites them.
	 */
	private boolean result;
	private int resultCode;
	private String message;
	
	//for CS Call sendToCS
	public boolean AnalyzeActivateResponseForCS(String activateResponse) throws JSONException{
		JSONObject jsonObject = null;
		try 
		{
			// getBoolean, getInt and getString throw when a key is missing or has the wrong type.
			// Fields assigned before the throw keep their new values, while the later ones keep
			// the values from the previous call.
			jsonObject = new JSONObject(activateResponse);

			result = jsonObject.getBoolean(RESULT);
			resultCode = jsonObject.getInt(RESULTCODE);
			message = jsonObject.getString(MESSAGE);
			
	
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			adv_Log.Logging(ADPOPCORNHTTP_TAG, new Throwable().getStackTrace(), "JSONException", ATLogger.LOG_E);
			// The exception is rethrown after logging, so callbackActivateAdPOPcornForCS's catch
			// also runs and the stored ids are kept.
			throw e;
		}
		
		return result;
	}

	/**
	 * A null response does nothing. A reply whose Result is true clears the whole "TracerForCS"
	 * file, including any id that was added after the report was built.
	 */
	private void callbackActivateAdPOPcornForCS(String httpResponse){
		
	
		try {
			if(httpResponse != null) {
				ToastLog("activate AdPOPCorn Serivce For CS");
				
				boolean result = AnalyzeActivateResponseForCS(httpResponse);
				
				logger.Logging("[callbackActivateAdPOPcornForCS]", "result :" + result, ATLogger.LOG_D);
				logger.Logging("[callbackActivateAdPOPcornForCS]", "resultCode :" + resultCode, ATLogger.LOG_D);
				logger.Logging("[callbackActivateAdPOPcornForCS]", "message :" + message, ATLogger.LOG_D);
			
				if(result){
					
					tracerPref = context.getSharedPreferences ("TracerForCS", Context.MODE_PRIVATE); 
					// This local editor hides the tracerPrefEditor field, which is left unchanged.
					SharedPreferences.Editor tracerPrefEditor = tracerPref.edit();
					tracerPrefEditor.clear();
					tracerPrefEditor.commit();
				}

			}
		} catch(Exception e){
			ToastLog("deactivate AdPOPcorn Service");
			e.printStackTrace();
			StackTraceElement[] Trace= new Throwable().getStackTrace(); 
			adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
		}
	}
	
	/**
	 * Works like connect but sends csMessage to the monitoring URLs with SEND_TO_CS_MESSAGE, so
	 * failures are only logged and success goes to callbackActivateAdPOPcornForCS. A null
	 * csMessage is caught and logged as a URL error.
	 */
	public void connectForCS(String csMessage) {

		ToastLog("call adPopcorn service");
		try {
			String requestUrl;
			
			if (csMessage == null)
				throw new Exception("requestUrl Error");

			if (param.isTest_server_enable()) {
				requestUrl = CALL_CS_SERVICE_STAGE_URL + ATBase64.encodeString(csMessage);
				
				// The null activity is resolved by the thread to param.getActivityId(), but the
				// report path never reads it.
				HttpThread thread = new HttpThread(requestUrl, SEND_TO_CS_MESSAGE, null);
	            thread.setDaemon(true);
	            thread.start();
	           
			}	
			else if (param.isSecurity_enable()) {
				requestUrl = CALL_CS_SERVICE_URL_FOR_HTTPS + ATBase64.encodeString(csMessage);
				
				HttpsThread thread = new HttpsThread(requestUrl, SEND_TO_CS_MESSAGE, null);
	            thread.setDaemon(true);
	            thread.start();
			}
			else {
				requestUrl = CALL_CS_SERVICE_URL + ATBase64.encodeString(csMessage);
				
				HttpThread thread = new HttpThread(requestUrl, SEND_TO_CS_MESSAGE, null);
	            thread.setDaemon(true);
	            thread.start();
	          
			}
			
			logger.Logging("[CS_CALL_TRACER]", "  ", ATLogger.LOG_D);
			logger.Logging("[CS_CALL_TRACER]", "TRACER Ver. " + ATUpdateLog.VERSION, ATLogger.LOG_D);
			
			logger.Logging("[CS_CALL_TRACER]", "TRACER requestUrl " + requestUrl, ATLogger.LOG_D);
			logger.Logging("[CS_CALL_TRACER]", "TRACER connect csMessage " + csMessage, ATLogger.LOG_D);

		} catch (Exception e) {
			ToastLog("ERROR : CONNECTION URL");					
			e.printStackTrace();
			StackTraceElement[] Trace= new Throwable().getStackTrace(); 
			adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.getMessage(), ATLogger.LOG_E);
		}
	}
	
	/**
	 * Builds the report parameters with a fixed activityId of "cs" and consumes itForRetry
	 * completely. For example, stored ids "a" and "b" give csactivityname "a;b;", and an empty
	 * iterator gives "". The values are placed into the JSON text by String.format as they are.
	 */
	public String getRequestParamForCS(Iterator<?> itForRetry) {

		String requestUrl = "";
		String pudid = "";

		String puid = adv_getPUID.getAESPuid(context);
		
		String appkey = param.getAppKey();
		String vendor = param.getVendor();
		
		if(pudid == null){ 
			pudid = ""; 
		}
		
		String signedValue = ""; // HMACMD5(puid + appkey + vendor + pudid, hashkey)
		String key = param.getHashKey();
		
		String activityId = "cs";

		String model = "";
		String platform = "android";
		
		StringBuilder CSactivityName = new StringBuilder();
		
		if (Build.MODEL != null && !Build.MODEL.equalsIgnoreCase("")) {
			model = Build.MODEL;
		}
		
		try {
			signedValue = calcHmac(key, puid + appkey + vendor + pudid);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// join the stored activity ids, each followed by ';'
		for (Iterator<?> it = itForRetry; it.hasNext();) {
			CSactivityName.append(((String)it.next()) + ";");
		}
		

		String urlFormat = "category=CS&sourcename=%s&servicename=TracerSDK&methodname=CSReport&message={\"puid\":\"%s\",\"appKey\":\"%s\",\"vendor\":\"%s\",\"pudid\":\"%s\",\"signedValue\":\"%s\",\"version\":\"%s\",\"activityId\":\"%s\",\"ptype\":\"%s\",\"model\":\"%s\",\"csactivityname\":\"%s\"}";
		
		// puid is passed twice: the first copy fills sourcename and the second fills the puid
		// field inside message.
		requestUrl = String.format(urlFormat, puid, puid,
					appkey, vendor, pudid, signedValue, ATUpdateLog.VERSION,
					activityId, platform, model, CSactivityName);

		logger.Logging("[getRequestParamForCS]", "requestUrl " + requestUrl, ATLogger.LOG_D);
		
		return requestUrl;
		
	}
	
	/**
	 * Returns false when nothing is stored. Otherwise it sends one report covering every stored id
	 * and returns true, which means the request was started, not that it succeeded. The loop body
	 * runs once because getRequestParamForCS exhausts the iterator, and the break ends it.
	 */
	public boolean sendCallForCS(){
		
		SharedPreferences tracerPref = context.getSharedPreferences ("TracerForCS", Context.MODE_PRIVATE);
		Collection<?> col = tracerPref.getAll().values();
		
		if(col.size() == 0){
			return false;
		}
		
		for (Iterator<?> itForRetry = col.iterator(); itForRetry.hasNext();) {
			String CSMessage = getRequestParamForCS(itForRetry);
			connectForCS(CSMessage); 
			break;
		}
		
		return true;
	}
	
	/**
	 * A nonzero styler icon is saved to the "iconStyler" preferences. A zero icon is replaced by
	 * the saved value, or 0 when nothing has been saved, so an icon set once is restored in later
	 * runs that call this method.
	 */
	public void initCustomIcon(){
		
		if(ADBrixTracerStyler.toastPopup.toastIconImage != 0){
			
			//save iconImg in sharedPerfence
			SharedPreferences stylerSP = context.getSharedPreferences("iconStyler", Context.MODE_PRIVATE);
			SharedPreferences.Editor styleEditor = stylerSP.edit();
			styleEditor.putInt("styler_toast_iconImg", ADBrixTracerStyler.toastPopup.toastIconImage);
			styleEditor.commit();
			
		}else{
			//load iconImg in sharedPerfence
			SharedPreferences stylerSP = context.getSharedPreferences("iconStyler", Context.MODE_PRIVATE);
			ADBrixTracerStyler.toastPopup.toastIconImage = stylerSP.getInt("styler_toast_iconImg", 0);
		}
	}
    
}
