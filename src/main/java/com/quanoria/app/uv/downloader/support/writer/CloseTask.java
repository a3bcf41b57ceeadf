package com.quanoria.app.uv.downloader.support.writer;

class CloseTask implements Runnable
{
    final StreamWriter writer;

    CloseTask(StreamWriter writer)
    {
        this.writer = writer;
    }

    public void run()
    {
        try
        {
            // All queued packets are written before flush and close. The reserve of 0 empties both
            // queues.
            writer.drain(0, 0);
            // The merge stops when one queue is empty; this writes the rest of the other.
            writer.drain(0, 0);
            // Nothing was written and no file was opened, so there is nothing to close.
            if (writer.output == null)
            {
                return;
            }
            try
            {
                writer.output.flush();
            }
            finally
            {
                // Closed even when the flush fails, so the file is released.
                writer.output.close();
            }
            writer.errorListener.onMessage(writer.path);

            // With output null, a later close task finds nothing to close.
            writer.output = null;
            writer.executor = null;
            writer.errorListener = null;
        }
        catch (Exception e)
        {
            writer.errorListener.onError(e);
        }
    }
}
