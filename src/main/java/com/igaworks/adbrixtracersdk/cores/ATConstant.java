/*
 * The texts are public, non-final instance fields, so each instance holds its own copy. process
 * ends with a space and complete starts with one, so a number placed between them stays separated.
 */
package com.igaworks.adbrixtracersdk.cores;

/**
 * Texts of the tracer's dialogs and progress lines.
 */
public class ATConstant {
    public String network_error_title = "Network error";
    public String network_error_message = "Please check your network connection and try again.";
    public String process = "Progress ";
    public String complete = " complete";
    public String confirm = "OK";
}
