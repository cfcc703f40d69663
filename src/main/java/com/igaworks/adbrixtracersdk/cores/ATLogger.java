/*
 * Sends log lines to Android logcat at a level chosen by the LOG_ constants, and can also show
 * messages as long toasts. The instance Logging methods format and route messages; the static
 * toast switch is shared by every caller and starts off.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ATLogger {
	public static final int LOG_E = 0;
	public static final int LOG_W = 1;
	public static final int LOG_I = 2;
	public static final int LOG_D = 3;
	public static final int LOG_V = 4;
	
	/**
	 * Static, so enabling or disabling toasts affects all callers process-wide.
	 */
	private static boolean isEnableLog = false;
	
	public static void EnableToastLog(){
		isEnableLog = true;
	}
	
	public static void DisableToastLog(){
		isEnableLog = false;
	}
	
	public static void ToastLog(String msg, Context context){
		if(isEnableLog){
			Toast.makeText(context, "[ADV]:" + msg, Toast.LENGTH_LONG).show();
		}
	}
	
	public void Logging(String tag, String message, int LogType){
		Logging(tag, null, message, LogType);
	}

	public void Logging(String Tag, StackTraceElement[] Trace, String Message, int LogType) {
		try {
			String traceLog = "";
			if (Trace != null){
				// Trace[1] is the frame one above the method that built the array, so for new
				// Throwable().getStackTrace() it reports that method's caller. A shorter array
				// throws and falls into the catch below.
				traceLog = "_CLASS_ = "
						+ Trace[1].getClassName()
						+ "  _METHOD_ = "
						+ Trace[1].getMethodName()
						+ "  _LINE_ = "
						+ String.valueOf(Trace[1].getLineNumber())
						+ "  _MESSAGE_ = " + Message;
			}else{
				traceLog = Message;
			}
			// A LogType outside 0 to 4 matches no case and logs nothing.
			switch (LogType) {

			case LOG_E:
				Log.e(Tag, traceLog);
				break;

			case LOG_W:
				Log.w(Tag, traceLog);
				break;

			case LOG_I:
				Log.i(Tag, traceLog);
				break;

			case LOG_D:

				Log.d(Tag, traceLog);
				break;

			case LOG_V:
				Log.v(Tag, traceLog);
				break;

			}
		} catch (Exception e) {
			// Any failure in formatting or logging is swallowed and replaced by this fixed error
			// line.
			Log.e("AdPOPcornLog", "AdPOPcornLog Logging Error");

		}
	}

}
