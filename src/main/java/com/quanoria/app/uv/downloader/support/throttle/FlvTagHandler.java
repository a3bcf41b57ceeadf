package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.flv.TagHandler;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles data from FLV file's body.
 * 
 * @see com.quanoria.app.uv.downloader.support.flv.TagHandler
 * 
 */
final class FlvTagHandler extends TagHandler {

    /**
     * FLV file data source.
     */
    final FlvFileSource source;


    /**
     * Constructor for tag handler.
     * 
     * @param source
     *            FLV file data source
     */
    public FlvTagHandler(FlvFileSource source) {
        super();

        this.source = source;
    }

    /** {@inheritDoc} */
    @Override
    public void onTag(int type, int size, long timestamp, InputStream input) throws IOException {
        // Stored first so that ticks and errors from FlvFileSource report the timestamp of the
        // latest tag.
        source.lastTimestamp = timestamp;
        switch (type) {
            case 8: // audio
                ByteArray ba = new ByteArray(size);
                // Sent is the delta to the previous audio tag: tags at 40 and 66 give 26. The
                // first tag's delta is its whole timestamp, since audioTime starts at 0.
                ByteMediaData md = new ByteMediaData((int) (timestamp - source.audioTime), timestamp, ba);
                // The chunk already holds this buffer, so the bytes read here become its data. A
                // truncated tag throws, and the source reports it as an error.
                new DataInputStream(input).readFully(ba.data, ba.offset, ba.length);
                source.audioTime = timestamp;
                // Audio goes to onWrite and video to onRead, so Session paces them with minAhead
                // and maxDelay respectively.
                source.listener.onWrite(md);
                break;
            case 9: // video
                ba = new ByteArray(size);
                // Same delta rule as audio, counted against the previous video tag.
                md = new ByteMediaData((int) (timestamp - source.videoTime), timestamp, ba);
                new DataInputStream(input).readFully(ba.data, ba.offset, ba.length);
                source.videoTime = timestamp;
                source.listener.onRead(md);
                break;
            case 18: // script data
                // parse data block
                BoundedInputStream is = new BoundedInputStream(input, size);
                try {
                    // A block that cannot be parsed produces no event.
                    source.listener.onEvent(ValueCodec.readMessage(is, new AmfEncoder(), null));
                } catch (Exception e) {
                    // unreadable data block is skipped
                }
                // skipping unread data
                int available = is.available();
                // Whatever the parser left unread is skipped so the next read starts at the next
                // tag.
                if (available > 0) input.skip(available);
                break;
            default: // skipping data block
                is = new BoundedInputStream(input, size);
                // Unknown tag types are skipped whole.
                if (is.available() > 0) input.skip(is.available());
        }
    }

}
