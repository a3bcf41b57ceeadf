package com.quanoria.app.uv.downloader.support.message;

/**
 * A raw packet: type, chunk stream id, length and its header, body and extra bytes.
 */
public final class Packet {

    public int type;

    public int channelId;

    public int length;

    public byte[] header;

    public byte[] body;

    public byte[] extra;
}
