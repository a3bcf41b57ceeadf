/*
 * Counts payload and control bytes in each direction for a transport, records when data last
 * moved, and raises a report through the inherited reportBytesIn/reportBytesOut hooks each time
 * the payload total passes the next acknowledgement threshold. The counting streams call
 * addBytesIn and addBytesOut, so the thresholds advance as data flows. The control counters never
 * trigger a report.
 */
package com.quanoria.app.uv.downloader.support.client;

public final class BandwidthCounter extends AbstractBandwidthStats { 
	
	private long inWindow = 128L * 1024L;
	
	private long outWindow = 128L * 1024L;

	private long bytesIn = 0L;

	private long bytesOut = 0L;

	/**
	 * Threshold that the inbound total must exceed before the next report; it starts at one window
	 * and grows by inWindow after each report.
	 */
	private long nextInAck = 0L;
	
	private long nextOutAck = 0L;

	private long lastInTime = 0L;

	private long lastOutTime = 0L;

    private long controlBytesIn = 0L;

    private long controlBytesOut = 0L;
    
	public BandwidthCounter() {
		this(128 * 1024, 128 * 1024);
	}

	/**
	 * The field initializers are overwritten here, and each threshold starts at its own window
	 * size.
	 */
	public BandwidthCounter(int wIn, int wOut) {
		this.inWindow = wIn;
		this.outWindow = wOut;
		this.nextInAck = this.inWindow;
		this.nextOutAck = this.outWindow;
	}
	
	/**
	 * Only later threshold steps use the new size; the pending nextInAck keeps its value.
	 */
	public void setInWindow(long wIn) {
		this.inWindow = wIn;
	}
	
	public final long getBytesIn() {
		return this.bytesIn;
	}
	
	public final long getBytesOut() {
		return this.bytesOut;
	}
	
	public long getRawBytesIn() {
        return this.controlBytesIn;
    }
	
	public long getRawBytesOut() {
        return this.controlBytesOut;
    }

    public long getLastInTime() {
		return this.lastInTime;
	}

	public long getLastOutTime() {
		return this.lastOutTime;
	}
	
	
	/**
	 * With a 131072-byte window, reaching 131073 reports and moves the threshold to 262144; a
	 * single jump past several windows reports once and advances one window, so the following
	 * calls keep reporting until the threshold catches up.
	 */
	public void addBytesIn(int count) {
		this.bytesIn += count;
		this.lastInTime = System.currentTimeMillis();
		if (this.bytesIn>this.nextInAck) {
			this.nextInAck += inWindow;
			this.reportBytesIn(this.bytesIn);
		}
	}

	public void addBytesOut(int count) {
		this.bytesOut += count;
		this.lastOutTime = System.currentTimeMillis();
		if (this.bytesOut>this.nextOutAck) {
			this.nextOutAck += outWindow;
			this.reportBytesOut(this.bytesOut);
		}
	}
	
	public void addControlBytesIn(int count) {
		this.controlBytesIn += count;
	}

	public void addControlBytesOut(int count) {
		this.controlBytesOut += count;
	}
	
	/**
	 * Only detaches the listener; counters and thresholds keep their values.
	 */
	public void reset() {
		setListener(null);
	}
	
}
