package com.quanoria.app.uv.downloader.support.writer;

import java.util.LinkedList;

class ScriptDataTask implements Runnable
{
    final StreamWriter writer;
    final Object       data;

    ScriptDataTask(StreamWriter writer, Object data)
    {
        this.writer = writer;
        this.data = data;
    }

    public void run()
    {
        // Goes on the longer queue (video on a tie). It carries the later of the two track times,
        // or 0 before any media, so drain merges it in order.
        final LinkedList linkedList = writer.audioQueue.size() > writer.videoQueue.size() ? writer.audioQueue : writer.videoQueue;

        // 18: script data tag
        linkedList.add(new QueuedPacket(writer, 18, Math.max(0, Math.max(writer.audioBase + writer.audioTimestamp, writer.videoBase + writer.videoTimestamp)), this.data));

        writer.drain(1, 1);
    }
}
