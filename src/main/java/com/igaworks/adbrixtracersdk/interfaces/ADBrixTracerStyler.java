/*
 * The style values are static, mutable fields of the nested toastPopup class, so every reader in
 * the process sees whatever an app last set.
 */
package com.igaworks.adbrixtracersdk.interfaces;

/**
 * What an app sets to style the campaign toasts. 0 (alpha -1) leaves the SDK's default.
 */
public class ADBrixTracerStyler {

    public static class toastPopup {
        /** Width in percent of the screen's width. */
        public static int toast_width = 0;
        public static int positionX = 0;
        public static int positionY = 0;
        /** 0 to 255. */
        public static int alpha = -1;
        /** Milliseconds. */
        public static int toast_duration = 0;
        public static int title_gravity = 0;
        /** Height in percent of the screen's height. */
        public static int popup_message_height = 0;
        /** A drawable resource id. */
        public static int toastIconImage = 0;
    }
}
