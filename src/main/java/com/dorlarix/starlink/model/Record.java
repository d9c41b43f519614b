/*
 * Read-only call record with no setters, so only reflection-based deserialization can fill its
 * fields. Times stay as text and are not parsed here.
 */
package com.dorlarix.starlink.model;

/**
 * A call record as the server sends it; times are "yyyy-MM-dd HH:mm:ss".
 */
public class Record {
    private String username;
    private String usercode;
    private String startTime;
    private String endTime;

    public String getUsername() {
        return username;
    }

    public String getUsercode() {
        return usercode;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
