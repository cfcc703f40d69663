/*
 * Parses an activation response from JSON into a result flag, a result code, a message and
 * optional step-progress popup data, and maps the code onto a returned ATCode value. The
 * constructor wraps the raw text in brackets so it parses as a one-element array, and logs it.
 * AnalyzeActivateResponse must run before the getters, which otherwise return the field defaults.
 * Most steps log at info level through one ATLogger, each with a fresh stack trace.
 */
package com.igaworks.adbrixtracersdk.cores;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* @description 서버에서 받은 액티베이트 데이터를 분석한다.  
*/
public class ATParserModel {
	private final String ADPOPCORN_PARSER_TAG = "ACTIVATE ADPOPCORN JSON TAG";
	private final String RESULT = "Result";
	private final String RESULTCODE = "ResultCode";
	private final String MESSAGE = "ResultMsg";
	
	private final String ISCPE = "IsCPE";
	private final String CPE_INFO = "CPEInfo";
	private final String IS_POPUP = "IsPopUp";
	private final String POPUP_TITLE = "Title";
	private final String POPUP_MESSAGE = "Message";
	private final String MAX = "MaxStep";
	private final String CURRENT = "CurrentStep";
	
	private String activateResponse;

	private boolean result;
	private int resultCode;
	private String message;
	private boolean isCPE = false;
	private boolean isPopup = false;
	/**
	 * The popup and step fields keep these defaults when the response has no CPEInfo.
	 */
	private String popup_title = "adPOPcorn";
	private String popup_message = "";
	private int max = 0;
	private int current = 0;
	
	private ATLogger advLog;
	private String logMessage;
	private StackTraceElement[] Trace;
	
	public ATParserModel(String actResponse){
		// For example {"Result":true} becomes [{"Result":true}]. An empty response becomes [], and
		// a response that is already an array becomes a nested array.
		activateResponse = "[" + actResponse + "]";
		
		advLog = new ATLogger();
		logMessage = "Activate ADPopcorn Response = " + activateResponse;
		Trace = new Throwable().getStackTrace();
		advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage, ATLogger.LOG_I);
		
	}

	public int AnalyzeActivateResponse() throws JSONException {

		try {

			JSONArray jsonArray = new JSONArray(activateResponse);
			JSONObject jsonObject = new JSONObject();

			// Only the last element is kept. For [] the loop never runs, and the empty JSONObject
			// makes the next getBoolean throw.
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
			}

			// These four keys are required. A missing key or wrong type throws JSONException,
			// leaving any fields already set in place.
			result = jsonObject.getBoolean(RESULT);
			resultCode = jsonObject.getInt(RESULTCODE);
			message = jsonObject.getString(MESSAGE);
			isCPE = jsonObject.getBoolean(ISCPE);
			
			if(jsonObject.has(CPE_INFO)){
				// The CPEInfo value's text is wrapped and parsed the same way. Each element
				// overwrites the popup fields, so the last one wins.
				String cpeInfoString = "["+jsonObject.getString(CPE_INFO)+"]";
				JSONArray jArray = new JSONArray(cpeInfoString);
				
				for(int j=0;j < jArray.length(); j++){
					JSONObject jObject = jArray.getJSONObject(j);
					isPopup= jObject.getBoolean(IS_POPUP);
					popup_title = jObject.getString(POPUP_TITLE);
					popup_message = jObject.getString(POPUP_MESSAGE);
					max = jObject.getInt(MAX);
					current = jObject.getInt(CURRENT);
				}
			}
			
			
			
			// A false Result always yields ERRORCODE_100, whatever ResultCode says.
			if (result) {

				logMessage = "Result = " + String.valueOf(result);
				Trace = new Throwable().getStackTrace();
				advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
						ATLogger.LOG_I);
				
				// Recognised codes are returned unchanged. Any other code, for example 777, is
				// logged as undefined and returned as ERRORCODE_100.
				switch(resultCode){
				case ATCode.SUCCESS :
					logMessage = "Error Code = " + String.valueOf(ATCode.SUCCESS);
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.SUCCESS;
				case ATCode.ERRORCODE_100 :
					logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.ERRORCODE_100;

				case ATCode.ERRORCODE_1000 :
					logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_1000);
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.ERRORCODE_1000;
					
				case ATCode.ERRORCODE_1100 :
					logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_1100);
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.ERRORCODE_1100;
					
				case ATCode.ERRORCODE_4900 :
					
					logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_4900);
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.ERRORCODE_4900;
					
				default:
					logMessage = "Undefined Error Code";
					Trace = new Throwable().getStackTrace();
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					
					logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
					// Reuses the stack trace taken for the previous log line.
					advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
							ATLogger.LOG_I);
					return ATCode.ERRORCODE_100;
				}

			}

			else {
				logMessage = "Result" + String.valueOf(result);
				Trace = new Throwable().getStackTrace();
				advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
						ATLogger.LOG_I);
				logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
				advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
						ATLogger.LOG_I);
				
				return ATCode.ERRORCODE_100;
			}

		} catch (JSONException e) {
			// 옳바르지 못한 json object가 왔어요
			e.printStackTrace();
			// Parse errors are logged at error level and rethrown, so the caller still gets the
			// exception.
			logMessage = "JSONException";
			Trace = new Throwable().getStackTrace();
			advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
					ATLogger.LOG_E);
			
			throw e;
		}

	}

	/**
	 * Each getter call also writes an info log line.
	 */
	public boolean GetActivateResponseResult() {
		logMessage = "mResult = " + String.valueOf(result);
		Trace = new Throwable().getStackTrace();
		advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
				ATLogger.LOG_I);
		return this.result;
	}

	public int GetActivateResponseResultCode() {
		logMessage = "mResultCode = " + String.valueOf(resultCode);
		Trace = new Throwable().getStackTrace();
		advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
				ATLogger.LOG_I);
		return this.resultCode;
	}

	public String GetActivateResponseMessage() {
		logMessage = "mResultMessage = " + String.valueOf(message);
		Trace = new Throwable().getStackTrace();
		advLog.Logging(ADPOPCORN_PARSER_TAG, Trace, logMessage,
				ATLogger.LOG_I);
		return this.message;
	}
	
	/**
	 * These CPE getters do not log, and they return defaults until analysis has read CPEInfo.
	 */
	public boolean getIsCPE(){
		return this.isCPE;
	}
	
	
	public boolean getIsPopup(){
		return this.isPopup;
	}
	
	public String getPopup_title() {
		return popup_title;
	}


	public String getPopup_message() {
		return popup_message;
	}


	public int getMax() {
		return max;
	}


	public int getCurrent() {
		return current;
	}
	
	
	

}
