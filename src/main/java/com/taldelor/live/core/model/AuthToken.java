/*
 * Token answer read by Gson; isExpired compares expiresAt with the device clock in milliseconds,
 * so a missing expiresAt of 0 reads as expired.
 */
package com.taldelor.live.core.model;

public class AuthToken {
    private String accessToken;
    private int userStatus;
    private long expiresAt;

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
