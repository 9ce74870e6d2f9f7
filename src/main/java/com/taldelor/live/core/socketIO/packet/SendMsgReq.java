/*
 * Message request sent as command 2001 with recvId, type, text and extra as its data; Gson leaves
 * null fields out of the JSON, and an unset type goes out as 0.
 */
package com.taldelor.live.core.socketIO.packet;

public class SendMsgReq extends BaseSocketRequest {
    private String recvId;
    private int type;
    private String text;
    private String extra;

    @Override
    public int getCmd() {
        return 2001;
    }

    @Override
    public Class<?> getAnswerClass() {
        return SendMsgACK.class;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
