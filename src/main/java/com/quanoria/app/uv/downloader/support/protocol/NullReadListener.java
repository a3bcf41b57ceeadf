/*
 * ReadListener whose idle, data and error handlers do nothing; data streams passed in are left
 * unread.
 */
package com.quanoria.app.uv.downloader.support.protocol;

import java.io.InputStream;

public class NullReadListener implements ReadListener {

  @Override
  public void onIdle() {
  }

  @Override
  public void onData(final InputStream inputStream, final int length) {
  }

  @Override
  public void onError(final String message) {
  }

}
