package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.transport.DefaultStatisticsListener;
import com.quanoria.app.uv.downloader.support.transport.StatisticsListener;
import com.quanoria.app.uv.downloader.support.transport.StatisticsProvider;

public abstract class AbstractTransport implements  StatisticsProvider { 
	
	private static final StatisticsListener DEFAULT_LISTENER = new DefaultStatisticsListener();
	
	private StatisticsListener listener = DEFAULT_LISTENER;
	
	public AbstractTransport() {
		this.setListener(null);
	}

    public void setListener(StatisticsListener listener) {
        this.listener = (listener == null) ? DEFAULT_LISTENER : listener;
    }
    
    protected final void reportBytesIn(long count) {
    	this.listener.onBytesIn(count);
    }
    
    protected final void reportBytesOut(long count) {
    	this.listener.onBytesOut(count);
    }

}
