/*
 * Answer class with no fields: a 200 ack just yields an instance, and its data is ignored.
 */
package com.taldelor.live.core.socketIO.packet;

public class SendMsgACK {
}
