package com.quanoria.app.uv.downloader.support.sink;

import com.quanoria.app.uv.downloader.support.media.MediaData;

class PacketWriteTask implements Runnable
{
    final FileStreamSink sink;
    final MediaData packet;

    PacketWriteTask(final FileStreamSink sink, final MediaData packet)
    {
        this.sink = sink;
       this.packet = packet;
    }

    /**
     * Writes the packet bytes as they are, opening the output if needed. Failures go to the sink's
     * error listener, as the writer's own do.
     */
    public void run()
    {
        try
        {
            this.packet.writeTo(sink.writer.getOutput(), 0, this.packet.getSize());
        }
        catch (Exception e)
        {
            sink.errorListener.onError(e);
        }
    }
}
