package com.taldelor.live.core.socketIO.packet;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the server's notify packets into the classes mapped to their commands.
 */
public class PacketFactory {
    private static final Gson gson = new Gson();
    /**
     * Concurrent, as socket.io's thread reads it while mappings may still be added.
     */
    private static final Map<Integer, Class<? extends BaseSocketNotify>> notifyClasses = new ConcurrentHashMap<>();

    public static void addNotifyPacketMapping(int cmd, Class<? extends BaseSocketNotify> notifyClass) {
        // A second mapping for the same cmd replaces the first.
        notifyClasses.put(cmd, notifyClass);
    }

    /**
     * @return the notify, or null when no class is mapped to cmd
     */
    public static BaseSocketNotify createNotify(int cmd, String data) {
        Class<? extends BaseSocketNotify> notifyClass = notifyClasses.get(cmd);
        // Gson reads the text "null" as null, so the result can be null even when a class is
        // mapped.
        return notifyClass == null ? null : gson.fromJson(data, notifyClass);
    }
}
