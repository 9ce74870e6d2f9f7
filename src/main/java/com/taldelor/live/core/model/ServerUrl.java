/*
 * Server address answer read by Gson; the getter returns null on an empty instance.
 */
package com.taldelor.live.core.model;

public class ServerUrl {
    private String statiWebServer;

    public String getStatiWebServer() {
        return statiWebServer;
    }
}
