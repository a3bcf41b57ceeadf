/*
 * Base for bandwidth statistics that passes byte counts on to a listener. Subclasses call
 * reportBytesIn and reportBytesOut, and setListener replaces the listener that receives them.
 */
package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.protocol.NoOpBandwidthListener;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthListener;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthStats;

public abstract class AbstractBandwidthStats implements  BandwidthStats { 
	
	private static final BandwidthListener DEFAULT_LISTENER = new NoOpBandwidthListener();
	
	private BandwidthListener listener = DEFAULT_LISTENER;
	
	public AbstractBandwidthStats() {
		this.setListener(null);
	}

    public void setListener(BandwidthListener listener) {
        // Null falls back to the shared no-op listener, so the report methods never need a null
        // check.
        this.listener = (listener == null) ? DEFAULT_LISTENER : listener;
    }
    
    protected final void reportBytesIn(long count) {
    	this.listener.reportBytesIn(count);
    }
    
    protected final void reportBytesOut(long count) {
    	this.listener.reportBytesOut(count);
    }

}
