/*
 * Builds and parses the raw HTTP text used when RTMPT runs over a plain socket: a fixed header
 * block, a POST request head, and the Content-Length of a reply.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.io.StreamUtils;

public final class RtmptHttpUtil { 
		
	public static byte[] buildDefaultHeaders(String host, int port, String userAgent) {
		return buildRequestHeaders(host, port, "application/x-fcs", userAgent);
	}
	
	/**
	 * The block ends with "Content-Length: " and no value, so writeHttpRequest can append the
	 * length per request while the block itself is built once.
	 */
	public static byte[] buildRequestHeaders(String host, int port, String contentType, String userAgent) {
        
		StringBuffer requestBuffer = new StringBuffer(256);
        
		requestBuffer.append("Content-Type").append(": ").
            append(contentType).append("\r\n").
            append("User-Agent").append(": ").
            append(userAgent).append("\r\n").
            append("Host").append(": ").
            append(host).append(":").append(port).append("\r\n").
            append("Connection").append(": ").
            append("Keep-Alive").append("\r\n").
            append("Cache-Control").append(": ").
            append("no-cache").append("\r\n").
            append("Content-Length").append(": ");
        // Encoded with the platform default charset.
        return requestBuffer.toString().getBytes();
	}
	
    /**
     * Writes the method constant, the path and the protocol constant, a line break, the header
     * block, the decimal length, then two line breaks; the body is not written here.
     */
    public static void writeHttpRequest(OutputStream dout, String path, byte[] headers, int length) throws IOException {
        dout.write(RtmptCodec.HTTP_POST);
        dout.write(' ');
        dout.write(path.getBytes());
        dout.write(' ');
        dout.write(RtmptCodec.HTTP_HTTP11);
        dout.write(RtmptCodec.HTTP_CRLF);
        dout.write(headers);
        dout.write((""+length).getBytes());
        dout.write(RtmptCodec.HTTP_CRLF);
        dout.write(RtmptCodec.HTTP_CRLF);
    }
    
	/**
	 * Skips the first line, then reads lines until an empty one. A line counts as the length
	 * header when bytes 0, 8 and 9 are 'C', 'L' and 'e'; its digits from index 15 on are
	 * accumulated and any other bytes ignored. "Content-Length: 42" has ':' at 14 and a space at
	 * 15, giving 42. Returns 0 when no such header is found.
	 */
	public static int readContentLength(InputStream in, byte t[]) throws IOException {
		StreamUtils.readLine(in, t);
        int length = 0;
		for (int len; (len = StreamUtils.readLine(in, t))>0; ) {
			if (t[0]=='C' && t[8]=='L' && t[9]=='e') {
				for (int i="Content-Length".length(); ++i<len; ) {
					int x = t[i]-'0';
					if (x >= 0 && x <= 9) {
						length = length*10 + x;
					}
				}
			}
		}
		return length;
	}
	
	private RtmptHttpUtil() { }
}
