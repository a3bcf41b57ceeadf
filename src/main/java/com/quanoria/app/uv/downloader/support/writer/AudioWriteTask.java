/*
 * Queues one audio frame as an FLV audio tag, timed against the first frame of either track, then
 * lets the writer write what it can in order.
 */
package com.quanoria.app.uv.downloader.support.writer;

import com.quanoria.app.uv.downloader.support.media.MediaData;

class AudioWriteTask implements Runnable
{
    final StreamWriter writer;
    final MediaData    data;

    AudioWriteTask(StreamWriter writer, MediaData data)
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
        if (writer.firstTimestamp < 0)
        {
            writer.firstTimestamp = this.data.sent;
            writer.audioTimestamp = -this.data.sent;
        }
        else if (writer.audioTimestamp < 0)
        {
            // Video came first, so this track starts from the shared origin instead.
            writer.audioTimestamp = -writer.firstTimestamp;
        }

        writer.audioTimestamp = StreamWriter.nextTimestamp(writer.audioTimestamp, this.data);

        // 8: audio tag
        writer.audioQueue.add(new QueuedPacket(writer, 8, writer.audioBase + writer.audioTimestamp, this.data));

        // Writes in timestamp order while both queues hold over one packet; with no video queued,
        // audio waits for 16 packets and writes half.
        writer.drain(1, 1);
    }
}
