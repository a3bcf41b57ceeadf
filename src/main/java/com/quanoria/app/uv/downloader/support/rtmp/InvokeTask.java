/*
 * Runs one received command on the dispatcher and sends it to a pending-call responder, the
 * connection callback, a stream's handler or the method invoker. Replies named _result or _error
 * are looked up in the owner's invocations table, which invokeOnChannelWith fills before sending.
 * Connection-level onStatus goes to the connection callback. Any other connection-level name goes
 * to methodInvoker with a CallResponder. Stream-level names map to the target stream's handler
 * callbacks. findStream supplies a shared default stream when no stream matches.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.codec.Packet;
import com.quanoria.app.uv.downloader.support.codec.ValueConverter;
import com.quanoria.app.uv.downloader.support.message.MethodCall;

/**
 * Handles one incoming command on the dispatcher. streamId 0 means connection level. Any other
 * value is the stream id to route to.
 */
class InvokeTask implements Runnable {

        private final int streamId;
	private final MethodCall invocation;
	private final Object payload;
        private final RtmpConnection owner;

	InvokeTask(RtmpConnection owner, int streamId, MethodCall invocation, Object payload) {
                this.owner = owner;
		this.streamId = streamId;
		this.invocation = invocation;
		this.payload = payload;
	}

	public void run() {
		if (streamId == 0) {
			// Only names starting with an underscore are checked against _result and _error. Other
			// underscore names fall through to the onStatus and invoker branches below.
			if (invocation.name.charAt(0) == '_') {
				if ("_result".equals(invocation.name)) {
					final Packet entry = owner.invocations.remove(invocation);
					if (entry == null) {
						// A reply with transaction id 0 is expected to match nothing.
						// sendStreamStatus sends id 0 and registers no consumer, so only unmatched
						// replies with a real id are logged.
						if (invocation.transactionId != 0)
							owner.logger.log(2, "Received _result of unknown invocation", null, owner.invocations.getLastId(), invocation.transactionId, invocation.target, invocation.arguments);
					} else {
						entry.responder.onResult(invocation.arguments);
					}

					return;
				} else if ("_error".equals(invocation.name)) {
					final Packet entry = owner.invocations.remove(invocation);
					if (entry == null) {
						if (invocation.transactionId != 0)
							owner.logger.log(2, "Received _error of unknown invocation", null, owner.invocations.getLastId(), invocation.transactionId, invocation.target, invocation.arguments);
					} else {
						// Error arguments are turned into a map before they reach onError, while
						// onResult receives the raw arguments.
						entry.responder.onError(ValueConverter.toMap(invocation.arguments));
					}

					return;
				}
			}

			if ("onStatus".equals(invocation.name)) {
				owner.callback.onInfo(ValueConverter.payloadMap(invocation));
				return;
			}

			// Every connection-level name not handled above ends here, including underscore names
			// other than _result and _error.
			owner.methodInvoker.invoke(payload, invocation.name,
					new CallResponder(owner, invocation), ValueConverter.toArray(invocation.arguments));
		} else {
			// target is never null: an unknown stream id is logged and returns the shared default
			// stream, so the handler calls below still run.
			final StreamInfo target = owner.findStream(streamId, true, invocation);

			if ("onStatus".equals(invocation.name)) {
				// The last status is kept in lastStatus, where closeStream reads its code.
				target.handler.onInfo(target.lastStatus = ValueConverter.payloadMap(invocation));
			} else if ("onMetaData".equals(invocation.name)) {
				target.handler.onResult(ValueConverter.payloadMap(invocation));
			} else if ("onPlayStatus".equals(invocation.name)) {
				target.handler.onCommand(ValueConverter.payloadMap(invocation));
			} else if ("onCuePoint".equals(invocation.name)) {
				target.handler.onEvent(ValueConverter.payloadMap(invocation));
			} else if ("@setDataFrame".equals(invocation.name)) {
				// The event name comes from invocation.target cast to String. A non-String target
				// throws ClassCastException, which SafeTask catches and logs.
				target.handler.onNamedEvent((String) invocation.target, ValueConverter.toMap(invocation.arguments));
			} else if ("closeStream".equals(invocation.name)) {
			} else {
				// A closeStream from the server is ignored by the empty branch above. Any other
				// unrecognised name is both reported to the handler as a named event and passed to
				// methodInvoker, with target put in front of the arguments.
				target.handler.onNamedEvent(invocation.name, ValueConverter.payloadMap(invocation));

				owner.methodInvoker.invoke(payload, invocation.name,
						new CallResponder(owner, invocation), ValueConverter.concat(invocation.target, invocation.arguments));
			}
		}
	}
}
