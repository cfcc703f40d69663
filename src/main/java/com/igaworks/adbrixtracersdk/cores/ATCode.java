/*
 * Numeric result codes returned by the campaign response parser, with SUCCESS being 1.
 */
package com.igaworks.adbrixtracersdk.cores;

public class ATCode {
    public static final int SUCCESS = 1;

    public static final int ERRORCODE_100 = 100;
    public static final int ERRORCODE_1100 = 1100;
    public static final int ERRORCODE_1000 = 1000;
    public static final int ERRORCODE_4900 = 4900;
}
