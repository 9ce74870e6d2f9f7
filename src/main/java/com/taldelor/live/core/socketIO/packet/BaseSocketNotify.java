package com.taldelor.live.core.socketIO.packet;

/**
 * A message that the server pushes; PacketFactory maps its command to its class.
 */
public class BaseSocketNotify {
}
