/*
 * Queues one video frame as an FLV video tag, timed against the same first-frame origin as the
 * audio task, after dropping empty frames, frames of type 5 or above and AVC key frames whose
 * second byte is above 1; then it lets the writer drain.
 */
package com.quanoria.app.uv.downloader.support.writer;

import com.quanoria.app.uv.downloader.support.throttle.ByteMediaData;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.tag.TagTypeCodec;

import java.io.IOException;
import java.io.InputStream;

class VideoWriteTask implements Runnable
{
    final StreamWriter writer;
    final MediaData    data;

    VideoWriteTask(StreamWriter writer, MediaData data)
    {
        this.writer = writer;
        this.data = data;
    }

    public void run()
    {
        if (this.data.getSize() <= 0)
        {
            return;
        }
        // Whichever track delivers first sets firstTimestamp; a video track starting later begins
        // from -firstTimestamp instead.
        if (writer.firstTimestamp < 0)
        {
            writer.firstTimestamp = this.data.sent;
            writer.videoTimestamp = -this.data.sent;
        }
        else if (writer.videoTimestamp < 0)
        {
            writer.videoTimestamp = -writer.firstTimestamp;
        }

        final int firstByte = this.data.getFirstByte();
        final int codec = TagTypeCodec.codecId(firstByte);
        final int frame = TagTypeCodec.frameType(firstByte);
        if (frame >= 5)
        {
            return;
        }
        if (codec == 7)
        { // AVC
            if (frame == 1)
            { // key frame
                byte type = 0;
                // ByteMediaData exposes its buffer, so the second byte is read in place; other
                // data is opened as a stream and its first two bytes are read.
                if (this.data instanceof ByteMediaData)
                {
                    final ByteMediaData mediaData = (ByteMediaData)this.data;
                    type = mediaData.buffer.data[mediaData.buffer.offset + 1];
                } else
                {
                    byte[] head = new byte[2];
                    try (InputStream in = this.data.openStream())
                    {
                        // A failed open or read leaves type at 0, so the frame is still queued.
                        in.read(head);
                        type = head[1];
                    }
                    catch (IOException e)
                    {
                        // do nothing
                    }
                }
                // Masking reads the byte as unsigned, so 0xFF counts as 255 and is skipped rather
                // than taken as -1.
                if ((type & 0xFF) > 1) // skip AVC packets of a type above 1
                {
                    return;
                }
            }
        }

        writer.videoTimestamp = StreamWriter.nextTimestamp(writer.videoTimestamp, this.data);

        // 9: video tag
        writer.videoQueue.add(new QueuedPacket(writer, 9, writer.videoBase + writer.videoTimestamp, this.data));

        writer.drain(1, 1);
    }
}
