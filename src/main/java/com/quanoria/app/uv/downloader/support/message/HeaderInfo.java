package com.quanoria.app.uv.downloader.support.message;

/**
 * User control message body: a 2-byte event type and up to three 4-byte values; -1 marks a value
 * that is absent. Type 0x1B carries raw bytes instead.
 */
public final class HeaderInfo {

    public final int type;

    public final int first;

    public final int second;

    public final int third;

    public byte[] bytes;

    public HeaderInfo(final int type, final int first) {
        this(type, first, -1, -1);
    }

    public HeaderInfo(final int type, final int first, final int second) {
        this(type, first, second, -1);
    }

    public HeaderInfo(final int type, final int first, final int second, final int third) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
