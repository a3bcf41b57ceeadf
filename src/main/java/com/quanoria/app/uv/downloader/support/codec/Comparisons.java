package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.message.Packet;
import com.quanoria.app.uv.downloader.support.net.Endpoint;

/**
 * Utility class that contains methods for comparing various data structures.
 */
public final class Comparisons {

    /**
     * Compares two packets to check if they are equal or not.
     * @param a first packet
     * @param b second packet
     * @return <code>true</code> if the two specified packets are equal, otherwise
     * <code>false</code>.
     */
    public static boolean equalPackets(final Packet a, final Packet b) {
        if (a.type               !=         b.type) {
            return false;
        }
        if (a.channelId          !=         b.channelId) {
            return false;
        }
        if (a.length             !=         b.length) {
            return false;
        }
        if (!(java.util.Arrays.equals(a.header, b.header))) {
            return false;
        }
        if (!(java.util.Arrays.equals(a.body, b.body))) {
            return false;
        }
        if (!(java.util.Arrays.equals(a.extra, b.extra))) {
            return false;
        }
        return true;
    }

    /**
     * Compares two frames to check if they are equal or not.
     * @param a first frame
     * @param b second frame
     * @return <code>true</code> if the two specified frames are equal, otherwise
     * <code>false</code>.
     */
    public static boolean equalFrames(final Frame a, final Frame b) {
        if (a.channelId         !=          b.channelId) {
            return false;
        }
        if (a.messageType      !=           b.messageType) {
            return false;
        }
        if (a.length            != b.length) {
            return false;
        }
        if (a.messageStreamId         !=           b.messageStreamId) {
            return false;
        }
        return true;
    }

    /**
     * Compares two network endpoints to check if they are equal or not.
     * @param a first endpoint
     * @param b second endpoint
     * @return <code>true</code> if the two specified endpoints are equal, otherwise
     * <code>false</code>.
     */
    public static boolean equalEndpoints(final Endpoint a, final Endpoint b) {
        if (a.host             != b.host) {
            return false;
        }
        if (a.port   != b.port) {
            return false;
        }
        if (a.protocol   != b.protocol) {
            return false;
        }
        if (a.family          != b.family) {
            return false;
        }
        if (a.flags            != b.flags) {
            return false;
        }
        if (a.mode                != b.mode) {
            return false;
        }
        if (a.scope            != b.scope) {
            return false;
        }
        return true;
    }

    /**
     * This class cannot be instantiated.
     */
    private Comparisons() {
    }
}
