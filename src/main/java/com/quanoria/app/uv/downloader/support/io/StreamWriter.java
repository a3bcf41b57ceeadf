package com.quanoria.app.uv.downloader.support.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a body, e.g. the data of a shared object event, see ByteArrayWriter.writeValue.
 */
public interface StreamWriter {

  void write(OutputStream out) throws IOException;

}
