/*
 * Sends a tracking request for a category and track code. It appends both to the parameter's
 * tracking query, Base64-encodes the whole query onto the endpoint URL and fires it on a new
 * thread. The parameter's security flag picks both the URL scheme and the thread class. It uses
 * the logger, context field and TRACKING_DES inherited from AdPOPcornTracer.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.Context;

public class AdPOPcornTracer2 extends AdPOPcornTracer {

	
	private final String TRACKING_REQUEST_URL = "http://tracker.example/api/media/mediaservice.svc/Tracking?q=";
	private final String TRACKING_REQUEST_URL_FOR_HTTPS = "https://tracker.example/api/media/mediaservice.svc/Tracking?q=";
	
	public AdPOPcornTracer2(String appkey, String hashkey, String vendor,
			boolean security_enable, boolean test_server_enable, Context activityContext) {
		super(appkey, hashkey, vendor, security_enable, test_server_enable, activityContext);
	
	}

	public void tracking(
			String category,
			String track_code,
			ATRequestParameter parameter,
			Context context) {
		String url = (parameter.isSecurity_enable())?TRACKING_REQUEST_URL_FOR_HTTPS:TRACKING_REQUEST_URL;
		
		String param = parameter.getTrackingParameter();
		
		// The values are appended as given, before encoding, e.g. "&category=a&track_code=b".
		param += "&category=" + category +"&track_code=" + track_code;
		String log = "category=" + category + " track_code=" + track_code;
		url += ATBase64.encodeString(param);
		

		// The request runs asynchronously; this method returns without waiting for a response.
		if (parameter.isSecurity_enable()) { // https통신 처리

			Thread thread = new HttpsThread(url, TRACKING_DES, null);
			thread.start();

		} else {
			// http 통신 처리
			Thread thread = new HttpThread(url, TRACKING_DES, null);
			thread.start();

		}
		
		// Logged after the thread starts, so these lines may appear after the request has begun.
		logger.Logging("[TRACER]", "  ", ATLogger.LOG_I);
		logger.Logging("[TRACER]", "TRACKING START!!", ATLogger.LOG_I);
		logger.Logging("[TRACER]", "tracking check, log = "+ log, ATLogger.LOG_I);
		logger.Logging("[TRACER]", "tracking url = "+ url, ATLogger.LOG_I);
		logger.Logging("[TRACER]", "tracking param = "+ param, ATLogger.LOG_I);
		
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
