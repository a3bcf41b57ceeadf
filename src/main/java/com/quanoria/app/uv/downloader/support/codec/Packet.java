package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.rtmp2.ResultListener;

/**
 * A call that awaits its reply, with the responder that receives the reply.
 */
public final class Packet {

    public final MethodCall call;

    public final ResultListener responder;

    public Packet(final MethodCall call, final ResultListener responder) {
        this.call = call;
        this.responder = responder;
    }
}
