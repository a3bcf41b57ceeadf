/*
 * Callback that sends the outcome of one method call received from the peer back over the owner's
 * channel, reusing the request's transaction id. Failures are always logged first. When the
 * transaction id is 0, neither outcome sends a reply.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.callback.Callback;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.codec.ValueConverter;
import com.quanoria.app.uv.downloader.support.protocol.Messages;

import java.util.Arrays;

// sends the outcome of a received method call back to the peer
final class CallResponder implements Callback
{
	private final MethodCall request;
	final RtmpConnection owner;

	public CallResponder(RtmpConnection rtmpConnection, MethodCall request)
	{
		owner = rtmpConnection;
		this.request = request;
	}

	@Override
	public void onFailure(Exception errorObject)
	{
		owner.logger.log(2, "Method invocation failure", errorObject, request.name, Arrays.toString(ValueConverter.concat(request.target, request.arguments)));

		// Transaction id 0 marks a call that expects no answer, so only the log entry above is
		// made.
		if (request.transactionId == 0)
			return;

		// The reply is an '_error' command with a fixed NetConnection.Call.Failed / Not found
		// status; the exception itself is not sent.
		owner.invokeOnChannel(request.transactionId, 0,
				0, "_error", null, Messages.buildError("NetConnection.Call.Failed", "Not found"),
				null);
	}

	@Override
	public void onResult(Object resultData)
	{
		if (request.transactionId == 0)
			return;

		// The result value is sent unchanged as the '_result' payload.
		owner.invokeOnChannel(request.transactionId, 0,
				0, "_result", null, resultData, null);
	}
}
