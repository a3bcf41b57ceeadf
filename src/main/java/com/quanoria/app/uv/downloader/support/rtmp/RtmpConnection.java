/*
 * Client side of a chunked RTMP connection. connect reads and checks its collaborators, builds a
 * ChunkSession channel, does the handshake and sends the connect command. After that, commands,
 * media, stream controls and shared object updates go out over the channel. Calls that expect a
 * reply register a Packet in invocations before sending. Incoming commands, I/O errors and status
 * changes are queued as SafeTask-wrapped tasks on the dispatcher. setDispatcher and setLogger must
 * be called before connect, which throws otherwise. shutdown clears every table, closes the
 * channel and installs a shared no-op channel for later calls.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.callback.CallInvoker;
import com.quanoria.app.uv.downloader.support.codec.ChunkSession;
import com.quanoria.app.uv.downloader.support.codec.FrameSlots;
import com.quanoria.app.uv.downloader.support.codec.NoOpConnection;
import com.quanoria.app.uv.downloader.support.codec.Packet;
import com.quanoria.app.uv.downloader.support.codec.ValueConverter;
import com.quanoria.app.uv.downloader.support.client.ClientConnection;
import com.quanoria.app.uv.downloader.support.client.ClientSession;
import com.quanoria.app.uv.downloader.support.client.NetStream;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.rtmp2.ResultListener;
import com.quanoria.app.uv.downloader.support.net.ConnectionStats;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthListener;
import com.quanoria.app.uv.downloader.support.protocol.ProtocolConnection;
import com.quanoria.app.uv.downloader.support.protocol.Messages;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import com.quanoria.app.uv.downloader.support.sink.NullStreamSink;
import com.quanoria.app.uv.downloader.support.logging.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtmpConnection extends AbstractConnection implements Connection {

	/**
	 * Installed by shutdown. getConnectionInfo compares the channel against it to decide between
	 * cachedStats and a fresh snapshot.
	 */
	private static final ProtocolConnection idleChannel = new NoOpConnection();
	/**
	 * Returned by findStream when no registered stream has the requested id, so callers never get
	 * null. It is static, so all connections share it.
	 */
	private static final StreamInfo placeholderStream = new StreamInfo(0, 0, new DefaultNetStream(), new NoOpEventListener(), new NullStreamSink());
        /**
         * Returned for a null or unregistered name, so shared object calls on unknown names all
         * act on this one static object.
         */
        private static final SharedObject emptySharedObject = new SharedObject("test", false, new NoOpEventListener(), null);

	/**
	 * Installed on the channel only after attachTransport succeeds.
	 */
	private final ProtocolMessageHandler messageHandler = new ProtocolMessageHandler(this);

	/**
	 * executeTask drops tasks silently while this is null, which is the case before setDispatcher
	 * and after shutdown.
	 */
	private ExecutorService dispatcher = null;

        Logger logger = null;
              
        ProtocolConnection channel = null;

	/**
	 * Pending calls waiting for _result or _error. The table is rebuilt on each connect, and
	 * InvokeTask removes entries when replies arrive.
	 */
	FrameSlots invocations = null;
	AtomicInteger transactionCounter = null;

	/**
	 * Copy-on-write lists let findStream, notifyStatus and shutdown iterate while other threads
	 * add or remove entries.
	 */
	List streams = null;
	List sharedObjects = null;

	/**
	 * Snapshot taken at shutdown, returned by getConnectionInfo once the channel is closed.
	 */
	private ConnectionStats cachedStats = null;
        ClientConnection connectionContext = null;
	ClientCallbacks callback = null;
        CallInvoker methodInvoker = null;

	/**
	 * The 524288-byte default is replaced from config in connect. play allocates a read buffer of
	 * this size once, and a value of 0 or less means no buffer.
	 */
	private int streamBufSize = 512 * 1024;
	/**
	 * The 131072-byte default is replaced from config in connect.
	 */
	int windowAckSize = 128 * 1024;

	private byte[] readBuffer = null;


	public RtmpConnection() {
		super("none", false);
	}

	public void setDispatcher(ExecutorService dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void connect(ClientConnection conn, Transport transport, String tcUrl, String app, ClientCallbacks listener, Object... fmsParams) {
		// Config values are cast and unboxed directly. A missing streamBufSize or
		// windowAcknowledgementSize throws NullPointerException before any state is set.
		methodInvoker = (CallInvoker) conn.getConfig().get("methodInvoker");
		streamBufSize = (Integer) conn.getConfig().get("streamBufSize");
		windowAckSize = (Integer) conn.getConfig().get("windowAcknowledgementSize");

		// Runs after methodInvoker is read so it can check it. Failure throws
		// IllegalArgumentException to the caller and is not reported through the listener.
		validateConfiguration();

		invocations = new FrameSlots(8);
		transactionCounter = new AtomicInteger(0);

		streams = new CopyOnWriteArrayList();
		sharedObjects = new CopyOnWriteArrayList();

		connectionContext = conn;
		callback = listener;

		// State moves 0, then 1 during the handshake, then 2 once the connect command is sent.
		// shutdown sets 5.
		setState(0);

		channel = createClient(conn.getConfig(), new AcknowledgementHandler(this));
		try {
			channel.attachTransport(transport);
		} catch (Exception e) {
			onNetStatus(callback, Messages.buildError("NetConnection.Connect.Failed", e.getMessage()), true);
			return;
		}
		channel.setHandler(messageHandler);

		try {
			setState(1);

			channel.handshake(true, conn.getConfig());

			// The connect command is always encoded as AMF0. The connection's own AMF version goes
			// inside the parameters and is used by later calls through invokeOnChannel. A null
			// fmsParams is replaced by ValueConverter.EMPTY.
			invokeWithCallback(0, 0, "connect", Messages.buildConnectParams(app, ((Boolean) conn.getConfig().get("fpad")),
					(String) conn.getConfig().get("pageUrl"), (String) conn.getConfig().get("swfUrl"), tcUrl, (String) conn.getConfig().get("flashVer"),
					((Integer) conn.getConfig().get("videoCodecs")), ((Integer) conn.getConfig().get("audioCodecs")),
					((Integer) conn.getConfig().get("videoFunction")), ((Integer) conn.getConfig().get("capabilities")), conn.getAmfVersion()), fmsParams == null ? ValueConverter.EMPTY : fmsParams, new ConnectResult(this),
					AmfVersion.AMF0);

			// State 2 is set as soon as the command is sent. The server's answer arrives later
			// through ConnectResult.
			setState(2);
		} catch (Exception e) {
			onNetStatus(callback, Messages.buildError("NetConnection.Connect.Failed", e.getMessage()), true);
		}

	}

	public void call(String rpc, ResultListener result, Object... params) {
		// Without a listener the call goes out as a notify with no transaction id and nothing
		// registered. With a listener it gets the next id from invocations so the reply can be
		// routed back.
		if (result == null)
			notifyStream(0, 0, rpc, null, params);
		else
			invokeNotify(0, 0, rpc, null, params, result);
	}

	@Override
	public void notifyStatus(Map status) {
		// Invoked from StatusNotifyTask. Each shared object is synced and removed, stream
		// listeners are cleared, and then the connection shuts down with the given status.
		for (SharedObject shared : (List<SharedObject>) sharedObjects) {
			removeSharedObject(shared);
		}

		for (StreamInfo stream : (List<StreamInfo>) streams) {
			stream.owner.clearListeners();
		}

		shutdown(status);
	}

	public ConnectionStats getConnectionInfo() {
		// After shutdown this returns the snapshot taken there. Otherwise it takes a new snapshot
		// and caches a copy.
		if (channel == idleChannel)
			return cachedStats;

		ConnectionStats stream = channel.snapshot();

		return cachedStats = new ConnectionStats(stream);
	}

	public int getObjectEncoding() {
		// Returns the channel's pending byte count.
		return channel.getPendingBytes();
	}

	public void setObjectEncoding(int objectEncoding) {
		// Passes the value to the channel as its upload limit.
		channel.setUploadLimit(objectEncoding);
	}

	private void invokeNotify(final int presentation, final int attachment, final String handler, final Object owner, final Object argument, final ResultListener consumer) {
		// Takes a fresh id from invocations and uses the connection's AMF version.
		invokeOnChannel(invocations.nextId(), presentation, attachment, handler, owner, argument, consumer);
	}

	private void invokeWithCallback(final int presentation, final int attachment, final String handler, final Object owner, final Object argument, final ResultListener consumer, AmfVersion amfVersion) {
		invokeOnChannelWith(invocations.nextId(), presentation, attachment, handler, owner, argument, consumer, amfVersion);
	}

	void invokeOnChannel(final int packetId, final int presentation, final int attachment, final String handler, final Object owner, final Object argument, final ResultListener consumer) {
		invokeOnChannelWith(packetId, presentation, attachment, handler, owner, argument, consumer, connectionContext.getAmfVersion());
	}

	/**
	 * The consumer is registered before the send, so a quick reply finds it. On an IOException,
	 * onIoError handles the failure and the consumer is never called.
	 */
	private void invokeOnChannelWith(final int packetId, final int presentation, final int attachment, final String handler, final Object owner, final Object argument, final ResultListener consumer, AmfVersion amfVersion) {
		try {
			final MethodCall message = new MethodCall(packetId, handler, owner, argument);

			// Without a consumer nothing is registered, so a reply carrying this id finds no entry
			// in InvokeTask.
			if (consumer != null)
				invocations.add(new Packet(message, consumer));

			channel.sendInvokeWithMode(presentation, attachment, message, amfVersion);

		} catch (IOException e) {
			onIoError(callback, "Failed to invoke '" + handler + "' with " + owner + "," + argument + "!", e);
		}
	}


	private void notifyStream(final int presentation, final int attachment, final String handler, final Object owner, final Object argument) {
		try {
			final MethodCall message = new MethodCall(handler, owner, argument);

			channel.sendNotifyWithMode(presentation, attachment, message, connectionContext.getAmfVersion());
			
		} catch (IOException e) {
			onIoError(callback, "Failed to notify '" + handler + "' with " + owner + "," + argument + "!", e);
		}
	}

	private void sendUserControl(HeaderInfo message) {
		try {
			channel.sendUserControl(message);
		} catch (IOException e) {
			onIoError(callback, "Failed to send UserControlMessage", e);
		}
	}

	private void sendStreamStatus(StreamInfo stream, String commandName, Object argument) {
		// Sends with id 0 and no consumer. Server replies are not tracked, and InvokeTask skips
		// logging them as unknown.
		invokeOnChannel(0, stream.id, stream.streamId, commandName, null, argument, null);
	}

	/**
	 * The stream is registered when the server's result reaches CreateStreamResult.
	 */
	public void createStream(ClientConnection conn, ClientSession manager, ClientCallbacks listener) {
		// Returns at once. publish and play call awaitStream, which polls for up to 30 seconds
		// until the stream is registered.
		invokeNotify(0, 0, "createStream", null, null, new CreateStreamResult(this, manager, listener));
	}

	public int countReceived(ClientSession manager) {
		// The three counters return 0 when the session has no stream yet. Otherwise each returns
		// the value from the matching channel call for this stream id.
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return 0;

		return channel.dropQueuedMessages(stream.streamId);
	}

	public int countSent(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return 0;

		return channel.getQueuedCount(stream.streamId);
	}

	public int countDropped(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return 0;

		return channel.getQueuedChunkBytes(stream.streamId);
	}

	/**
	 * Publish sets the publishing flag. invokeStreamCommand requires this flag, the
	 * play controls skip such streams, and closeStream reports Unpublish for them.
	 */
	public void publish(ClientSession manager, String name, String type) {
		// On a 30 second timeout the method returns without sending anything or reporting an
		// error.
		StreamInfo stream = awaitStream(manager);

		if (stream == null)
			return;

		stream.publishing = true;
		// A publishing stream has no playback info. pause and resume dereference info, but they
		// skip publishing streams.
		stream.info = null;

		// Sent before the publish command, with 0 where play passes the stream's buffer length in
		// milliseconds.
		sendUserControl(new HeaderInfo(3, stream.streamId, 0));

		sendStreamStatus(stream, "publish", new Object[]{name, type});
	}

	public void sendAudio(ClientSession manager, MediaData msg) {
		StreamInfo stream = streamFor(manager);

		if (stream == null)
			return;

		try {
			channel.sendAudio(stream.id, stream.streamId, msg);
		} catch (IOException e) {
			// Media send failures are reported to the stream's handler rather than the connection
			// callback.
			onIoError(stream.handler, "Failed to send AudioData", e);
		}
	}

	public void sendVideo(ClientSession manager, MediaData msg) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;

		try {
			channel.sendVideo(stream.id, stream.streamId, msg);
		} catch (IOException e) {
			onIoError(stream.handler, "Failed to send VideoData", e);
		}
	}

	public void sendData(ClientSession manager, MediaData msg) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;

		try {
			channel.sendData(stream.id, stream.streamId, msg);
		} catch (IOException e) {
			onIoError(stream.handler, "Failed to send FlvData", e);
		}
	}

	public void invokeStreamCommand(ClientSession manager, String name, Object... args) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (!stream.publishing)
			return;

		Object owner = null;
		Object argument = null;
		// Examples: ("a") gives owner null and argument "a"; ("t","x") gives owner "t" and
		// argument "x"; ("t","x","y") gives owner "t" and argument {"x","y"}.
		switch (args.length) {
			case 0:
				break;
			case 1:
				argument = args[0];
				break;
			default:
				owner = args[0];
				argument = shiftArguments(args);
		}

		notifyStream(stream.id, stream.streamId, name, owner, argument);
	}

	public void play(ClientSession manager, StreamStatistics info, Object... args) {
		StreamInfo stream = awaitStream(manager);

		if (stream == null)
			return;

		stream.publishing = false;
		stream.info = info;

		// The read buffer is allocated on the first play and reused by every later stream on this
		// connection.
		if ((readBuffer == null) && (streamBufSize > 0))
			channel.setStreamBuffer(readBuffer = new byte[streamBufSize]);

		// Numeric values at index 1 and 2 are scaled by 1000. For example, ("clip", 5, 2.5)
		// becomes ("clip", 5000, 2500.0).
		sendStreamStatus(stream, "play", toArgumentArray((args)));
		// Sent after the play command, carrying the stream's buffer length in milliseconds.
		sendUserControl(new HeaderInfo(3, stream.streamId, stream.getBufferLengthMs()));
	}

	/**
	 * The play-only controls below return without sending when the stream is flagged publishing.
	 */
	public void receiveAudio(ClientSession manager, boolean receive) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (stream.publishing)
			return;

		sendStreamStatus(stream, "receiveAudio", receive);
	}

	public void receiveVideo(ClientSession manager, boolean receive) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (stream.publishing)
			return;

		sendStreamStatus(stream, "receiveVideo", receive);
	}

	public void pauseStream(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (stream.publishing)
			return;

		// resumeStream sends the same pause command with false instead of true.
		sendStreamStatus(stream, "pause", new Object[]{true, stream.info.getBufferLevel()});
	}

	public void resumeStream(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (stream.publishing)
			return;

		sendStreamStatus(stream, "pause", new Object[]{false, stream.info.getBufferLevel()});
	}

	public void seek(ClientSession manager, double time) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (stream.publishing)
			return;

		// The time is sent as given, without the x1000 scaling that play applies.
		sendStreamStatus(stream, "seek", time);
	}

	/**
	 * The contains check makes a repeated call a no-op. A final status is raised locally unless
	 * the last onStatus stored in lastStatus already carries that code, so the listener does not see
	 * it twice.
	 */
	public void closeStream(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		if (stream == null)
			return;
		if (!streams.contains(stream))
			return;

		// The notify goes out before the stream is removed. After removal, stream-level messages
		// for this id go to findStream's shared default stream.
		notifyStream(stream.id, stream.streamId, "closeStream", null, null);
		streams.remove(stream);

		if (stream.publishing) {
			if (!"NetStream.Unpublish.Success".equals(stream.lastStatus.get("code")))
				stream.handler.onInfo(Messages.buildStatusInfo("NetStream.Unpublish.Success", "Stream is closed."));
		} else {
			if (!"NetStream.Play.Stop".equals(stream.lastStatus.get("code"))) {
				stream.handler.onInfo(Messages.buildStatusInfo("NetStream.Play.Stop", "Stream is closed."));
			}
		}
	}

	public void connectTo(ClientConnection conn, NetStream target, String params, ClientCallbacks listener) {
		// The responder sends this object's flushes through sendSharedObjectUpdate and reports
		// failures to the listener.
		SharedObject shared = new SharedObject(target, listener, new SharedObjectResponder(this, listener));
		shared.setResponder(methodInvoker);

		// The object is registered before open, so updates dispatched by name can already find it.
		sharedObjects.add(shared);

		shared.open();
	}

	public void sendSharedObjectMessage(NetStream target, String handler, Object... params) {
		// A null target or an unregistered name selects the shared empty object. These shared
		// object methods then act on that object.
		sharedObjectFor(target).invoke(handler, params);
	}

	public void sendToConnection(NetStream target, String key, Object newValue) {
		// The value is put straight into the map returned by getData.
		getSharedObjectInfo(target).put(key, newValue);
	}

	public Map getSharedObjectInfo(NetStream target) {
		return sharedObjectFor(target).getData();
	}

	public int getSharedVersion(NetStream target) {
		return sharedObjectFor(target).getUpdateCount();
	}

	public void closeShared(NetStream target) {
		removeSharedObject(sharedObjectFor(target));
	}

	boolean sendSharedObjectUpdate(SharedObjectInfo info, ClientCallbacks listener) {
		// Any exception is reported to the given listener, and false is returned.
		try {
			channel.sendCommandWithMode(info, connectionContext.getAmfVersion());

			return true;
		} catch (Exception e) {
			onIoError(listener, "Failed to send SharedObject message: " + info, e);

			return false;
		}
	}

	private void removeSharedObject(SharedObject shared) {
		// Synced before removal, so it is no longer in the list once sync returns.
		shared.sync();

		sharedObjects.remove(shared);
	}

	private ProtocolConnection createClient(Map config, BandwidthListener ackListener) {
		final ChunkSession manager = new ChunkSession(((Integer) config.get("rcvBufSize")), ((Integer) config.get("sndBufSize")));

		manager.setHandshakeTimeout(((Integer) config.get("handshakeTimeout")));
		manager.setIdleTimeout(((Integer) config.get("inactivityTimeout")));
		manager.setMaxBufferSize(((Integer) config.get("maxRtmpPacketSize")));
		manager.setExplicitTimestamps(((Boolean) config.get("enableMediaStreamAbsoluteTimestamp")));
		manager.setObjectCreator((ObjectCreator) config.get("objectCreator"));

		manager.setListener(ackListener);

		return manager;
	}

	private synchronized void shutdown(Map status) {
		// The synchronized block plus the state 5 check make the body run only once, even when
		// several status tasks race.
		if (getState() == 5)
			return;

		// The callback is captured before the fields are cleared, so the final status can still be
		// delivered below.
		final ClientCallbacks temp = callback;

		setState(5);

		if (invocations != null)
			invocations.clear();
		if (sharedObjects != null)
			sharedObjects.clear();
		if (streams != null)
			streams.clear();

		if (channel != idleChannel) {
			// The snapshot is taken before close so getConnectionInfo still has statistics
			// afterwards. The handler is detached first so the closing channel stops passing
			// messages to messageHandler.
			cachedStats = channel.snapshot();

			channel.setHandler(null);
			channel.close();
		}

		// With the dispatcher cleared, later executeTask calls, including error reports, are
		// dropped.
		dispatcher = null;
                connectionContext = null;
		callback = null;

		channel = idleChannel;

		if (temp != null)
			temp.onInfo(status == null ? Messages.buildStatusInfo("NetConnection.Connect.Closed", "NetConnection.Connect.Closed") : status);
	}

	void executeTask(String description, Runnable task) {
		if (dispatcher != null)
			dispatcher.execute(new SafeTask(this, task, description));
	}

	void onInvokeAsync(int attachment, Object presentation, MethodCall message) {
		// attachment becomes InvokeTask's stream id and presentation becomes its payload.
		executeTask("onInvoke", new InvokeTask(this, attachment, message, presentation));
	}

	void dispatchSharedObject(SharedObjectInfo message) {
		// Unregistered names are logged, and the shared empty object processes the update.
		findSharedObjectManager(message.name).processUpdates(message);
	}

	void sendUserControlMessage(HeaderInfo control) {
		sendUserControl(control);
	}                

	void onIoError(ClientCallbacks listener, String message, Exception fault) {
		// The error is logged at once on the caller's thread, while the listener is notified later
		// on the dispatcher.
		logger.log(0, message, fault);

		executeTask("onIOError", new ConnectionErrorTask(this, listener, message, fault));
	}

	void onNetStatus(ClientCallbacks listener, final Map status, boolean state) {
		// With state true, StatusNotifyTask calls notifyStatus, which shuts the connection down.
		executeTask("onNetStatus", new StatusNotifyTask(this, state, status));
	}

	// Polls for the stream for up to 30 seconds.
	private StreamInfo awaitStream(ClientSession manager) {
		StreamInfo stream = streamFor(manager);
		// An already registered stream returns at once. Otherwise the loop checks every 1 ms and
		// swallows interruptions.
		if (stream != null)
			return stream;

		final long start = System.currentTimeMillis();

		while ((stream = streamFor(manager)) == null) {
			try {
				Thread.sleep(1);
			} catch (Exception e) { }

			if ((System.currentTimeMillis() - start) > 30 * 1000)
				return null;
		}

		return stream;
	}

	final StreamInfo findStream(int streamId, boolean traceEnabled, Object message) {
		StreamInfo found = null;

		// Linear search that stops at the first stream with a matching id.
		for (StreamInfo stream : (List<StreamInfo>) streams) {
			if (stream.streamId != streamId)
				continue;

			found = stream;
			break;
		}

		if (found == null) {
			// Only logged when traceEnabled is true. Either way the shared default stream is
			// returned.
			if (traceEnabled)
				logger.log(1, "Failed to retrieve stream for", null, streamId, message);

			found = placeholderStream;
		}

		return found;
	}

	private final StreamInfo streamFor(ClientSession manager) {
		// Every session passed in must be an EventDispatcher, or this cast throws
		// ClassCastException.
		return ((EventDispatcher) manager).getStreamInfoRef();
	}

	private final SharedObject sharedObjectFor(NetStream target) {
		return findSharedObjectManager(target == null ? null : target.getName());
	}

	private final SharedObject findSharedObjectManager(String name) {
		// A null name returns the shared empty object without logging. An unregistered name is
		// logged first.
		if (name == null)
			return emptySharedObject;

		for (SharedObject shared : (List<SharedObject>) sharedObjects) {
			if (name.equals(shared.getName()))
				return shared;
		}

		logger.log(2, "Failed to retrieve SharedObject manager for", null, name);

		return emptySharedObject;
	}

	private final void validateConfiguration() {
		if (dispatcher == null)
			throw new IllegalArgumentException("Dispatcher bean is null!");

		if (logger == null)
			throw new IllegalArgumentException("Logger bean is null!");

		if (methodInvoker == null)
			throw new IllegalArgumentException("Method Invoker bean is null!");
	}

	/**
	 * Called only with two or more arguments. With exactly two it returns the second element
	 * itself, not an array; otherwise a copy of args[1..] is returned.
	 */
	private static Object shiftArguments(Object[] rpcArgs) {
		if (rpcArgs.length == 2)
			return rpcArgs[1];

		Object[] newArgs = new Object[rpcArgs.length - 1];
		for (int i = 0; i < newArgs.length; i++)
			newArgs[i] = rpcArgs[i + 1];

		return newArgs;
	}

	// Copies the arguments and multiplies the numeric values at index 1 and 2 by 1000.
	private static Object[] toArgumentArray(Object argument) {
		// A non-array argument is wrapped unchanged, so no scaling happens.
		if (!(argument instanceof Object[]))
			return new Object[]{argument};

		Object[] original = (Object[]) argument;

		Object[] mediaParams = new Object[original.length];
		for (int i = 0; i < mediaParams.length; i++)
			mediaParams[i] = original[i];

		scaleNumeric(mediaParams, 1, 1000);
		scaleNumeric(mediaParams, 2, 1000);

		return mediaParams;
	}

	private static void scaleNumeric(Object[] args, int index, int scale) {
		// Indices past the end are skipped.
		if (args.length <= index)
			return;

		// Integer stays Integer under int multiplication, so values above 2147483 overflow when
		// scaled by 1000. Other Number types become Double, and non-numbers are left as they are.
		if (args[index] instanceof Integer)
			args[index] = ((Integer) args[index]) * scale;
		else if (args[index] instanceof Number)
			args[index] = ((Number) args[index]).doubleValue() * scale;
	}
}
