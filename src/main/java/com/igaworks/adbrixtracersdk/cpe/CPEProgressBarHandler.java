/*
 * Builds and shows a custom toast with an optional title, a message and, for multi-step progress,
 * a horizontal progress bar with a percentage line. Sizes come from the display, and styling comes
 * from ADBrixTracerStyler.toastPopup wherever its values are not the defaults. It can also post a
 * status-bar notification. One static Toast is reused across calls, and a countdown timer re-shows
 * it every 100 ms to keep it on screen.
 */
package com.igaworks.adbrixtracersdk.cpe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.adbrixtracersdk.cores.ATConstant;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixTracerStyler;

public class CPEProgressBarHandler {
	/**
	 * Created on the first call, when its gravity and offsets are fixed. Later calls only swap its
	 * view, so a changed positionX or positionY is not applied after that.
	 */
	private static Toast popupToast = null;

	public static void makeToastPopup(Context context, String popupTitle,
			String popupMessage, int max, int current, int duration) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		//들어가는 값들의 디폴트 값 지정
		int custom_width = (ADBrixTracerStyler.toastPopup.toast_width ==0)?(int)(width*0.8):(int)(width*(ADBrixTracerStyler.toastPopup.toast_width*0.01));
		int custom_x = (ADBrixTracerStyler.toastPopup.positionX==0)?0:ADBrixTracerStyler.toastPopup.positionX;
		int custom_y = (ADBrixTracerStyler.toastPopup.positionY==0)?30:ADBrixTracerStyler.toastPopup.positionY;
		// Alpha uses -1 as unset because 0 is a valid alpha here.
		int alpha = (ADBrixTracerStyler.toastPopup.alpha == -1)?50:ADBrixTracerStyler.toastPopup.alpha;
		// With no styler duration the caller's duration is used; otherwise 3000 is subtracted and
		// the result clamped at 0, e.g. 5000 gives 2000 and 2500 gives 0.
		int toast_duration = (ADBrixTracerStyler.toastPopup.toast_duration==0)?duration:(
				((ADBrixTracerStyler.toastPopup.toast_duration-3000)>0)?(ADBrixTracerStyler.toastPopup.toast_duration-3000):0);

		int title_gravity = (ADBrixTracerStyler.toastPopup.title_gravity==0)?Gravity.LEFT:ADBrixTracerStyler.toastPopup.title_gravity;
		int message_height = (ADBrixTracerStyler.toastPopup.popup_message_height==0)?(int)(height*0.15):(int)(height*(ADBrixTracerStyler.toastPopup.popup_message_height*0.01));
		
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.BLACK); 
	    // This one drawable is shared as the background of the title layer, message layer, message
	    // view and progress layer.
	    gd.setAlpha(alpha);
	    gd.setSize(custom_width,WindowManager.LayoutParams.WRAP_CONTENT);
	    gd.setCornerRadius(5f);

		
		//전체 레이어 설정. LinearLayout으로 구성.
	    
		LinearLayout toastLayout = new LinearLayout(context);
		toastLayout.setOrientation(LinearLayout.VERTICAL );
		LayoutParams toastParams = new LayoutParams(custom_width, WindowManager.LayoutParams.WRAP_CONTENT);
		toastLayout.setLayoutParams(toastParams);
		toastLayout.setPadding(5, 5, 5, 5);
	    GradientDrawable gd_toastLayout = new GradientDrawable();
		gd_toastLayout.setShape(GradientDrawable.RECTANGLE);
		gd_toastLayout.setColor(Color.BLACK); 
		// The outer background alpha is fixed at 100, independent of the styler alpha.
		gd_toastLayout.setAlpha(100);
		gd_toastLayout.setSize(custom_width,WindowManager.LayoutParams.WRAP_CONTENT);
		gd_toastLayout.setCornerRadius(5f);
		toastLayout.setBackgroundDrawable(gd_toastLayout);
		
		
		//Title text view 설정.
		if(popupTitle != null && (popupTitle.length() > 0)&& (!popupTitle.equals("null"))){
			
			LinearLayout titleLayer = new LinearLayout(context);
			titleLayer.setOrientation(LinearLayout.VERTICAL);
			LayoutParams titleLayerParams = new LayoutParams(custom_width, WindowManager.LayoutParams.WRAP_CONTENT);
			titleLayer.setPadding(3, 3, 3, 0);
			titleLayer.setLayoutParams(titleLayerParams);
			titleLayer.setBackgroundDrawable(gd);
			LayoutParams titleParams = new LayoutParams(custom_width, WindowManager.LayoutParams.WRAP_CONTENT);
	        TextView titleView = new TextView(context);
	        titleView.setLayoutParams(titleParams);
	        titleView.setTextColor(Color.WHITE);
	        titleView.setText(popupTitle);
	        titleView.setGravity(title_gravity | Gravity.CENTER_VERTICAL);
	        titleView.setPadding(5, 3, 5, 3);
	        titleLayer.addView(titleView);
	        // A 1 px gray line separating the title from the message.
	        ImageView border = new ImageView(context);
	        LayoutParams borderParams = new LayoutParams(custom_width, 1);
	        border.setLayoutParams(borderParams);
	        border.setBackgroundColor(Color.GRAY);
	        titleLayer.addView(border);
	        toastLayout.addView(titleLayer);			
		}
		
		//Message text View 설정.
		LinearLayout FirstLayer = new LinearLayout(context);
		FirstLayer.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams firstParams = new LayoutParams(custom_width, WindowManager.LayoutParams.WRAP_CONTENT);
		FirstLayer.setPadding(3,3,3,3);
		FirstLayer.setLayoutParams(firstParams);
		FirstLayer.setBackgroundDrawable(gd);
		TextView ToastMessage = new TextView(context);
		LayoutParams msgParams = new LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		ToastMessage.setBackgroundDrawable(gd);
		ToastMessage.setGravity(Gravity.LEFT|Gravity.TOP);
		ToastMessage.setLayoutParams(msgParams);
		ToastMessage.setPadding(10, 10, 10, 10);
		ToastMessage.setTextColor(Color.WHITE);
		ToastMessage.setText(popupMessage);
		FirstLayer.addView(ToastMessage);
		toastLayout.addView(FirstLayer);
		
		
		
		// A single-step task (max of 0 or 1) gets no bar or percentage.
		if(max > 1){
			//Progress Bar View 설정.
			LinearLayout SecondLayer = new LinearLayout(context);
			LayoutParams secondParams = new LayoutParams(custom_width,WindowManager.LayoutParams.WRAP_CONTENT);
			SecondLayer.setLayoutParams(secondParams);
			SecondLayer.setPadding(0,7,0,0);
			ProgressBar pBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			
			pBar.setLayoutParams(secondParams);
			pBar.setMax(max);
			pBar.setProgress(current);
			
			//progress bar를 추가 함. 
			SecondLayer.addView(pBar);
			SecondLayer.setBackgroundDrawable(gd);
			toastLayout.addView(SecondLayer);
			ATConstant atc = new ATConstant();
			LayoutParams tvParams = new LayoutParams(custom_width,WindowManager.LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(context);
			tv.setLayoutParams(tvParams);
			tv.setPadding(0,3,0,0);
			tv.setTextColor(Color.BLACK);
			// Integer division truncates, e.g. current 2 and max 3 show 66; a current above max
			// shows over 100.
			tv.setText(atc.process+(current*100/max)+" %"+atc.complete);
			tv.setGravity(Gravity.RIGHT);
			
			//text view를 추가 함. 
			toastLayout.addView(tv);
		}
		
        if(popupToast == null){
        	popupToast = new Toast(context);
        	popupToast.setGravity(Gravity.BOTTOM, custom_x, custom_y);
        }

        //toast를 띄운다. 추가하거나 고친 view들이 반영 됨. 
		popupToast.setView(toastLayout);
		// Shown once immediately, then kept alive by the timer below.
		popupToast.show();
		
		
		
		//timer를 돌려서 popup을 계속 띄워 둔다. 
		CountDownTimer timer = new CountDownTimer(toast_duration, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				popupToast.show();
			}
			
			@Override
			public void onFinish() {
				popupToast.show();
			}
		};
		timer.start();
	}

	public static void setNotification(Context context, String title, String message){
		
		NotificationManager notificationManager = null;
		Notification notification = null;

		try{
			
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Uses the app's own icon, with the message as ticker text and the current time as the
			// timestamp.
			notification = new Notification(context.getApplicationInfo().icon,
					message, System.currentTimeMillis());
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(), PendingIntent.FLAG_IMMUTABLE);
			
			// The notification is dismissed when tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.defaults = 24;
			notification.setLatestEventInfo(context, title,message, pendingIntent);

			// Always posts under id 0, so each call replaces this app's previous notification.
			notificationManager.notify(0, notification);
			
			
		}catch(Exception e){
			// Any failure is printed and swallowed, so the caller is not told.
			e.printStackTrace();
			
		}
		
		
	}
	
}
