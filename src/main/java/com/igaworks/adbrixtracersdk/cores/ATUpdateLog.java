/*
 * One constant: the version string the tracer reports.
 */
package com.igaworks.adbrixtracersdk.cores;

/**
 * The tracer's version, sent with each activation and CS report.
 */
public class ATUpdateLog {
    public static final String VERSION = "1.0.0";
}
