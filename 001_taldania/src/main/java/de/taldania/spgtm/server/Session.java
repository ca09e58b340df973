/*
 * Base for one non-blocking client connection that SessionHandler's selector thread drives.
 * Subclasses read input in receive(channel). send writes what the socket accepts now and keeps the
 * rest in notSent; a non-empty notSent adds OP_WRITE to the wanted interest, so the session asks
 * the handler to re-register it, and a writable key later leads to sendFragment. keyLock
 * serializes checking, cancelling and registering the key between worker threads and the selector
 * thread.
 */
package de.taldania.spgtm.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Session {

	private SelectionKey key;
	private Object keyLock = new Object(); // to lock cancel/register
	private SessionHandler<? extends Session> sessionHandler;
	private SocketChannel channel;
	private ByteBuffer notSent;
	private long lastActiveTime;
	private String remoteAddress;
	private static Logger LOG = Logger.getLogger(Session.class.getName());

	public Session(SocketChannel channel, SessionHandler<? extends Session> sessionHandler) throws IOException {
		this.channel = channel;
		this.sessionHandler = sessionHandler;
		channel.configureBlocking(false);
		if (channel.socket().getRemoteSocketAddress() != null)
			remoteAddress = channel.socket().getRemoteSocketAddress().toString();
		else
			remoteAddress = "0.0.0.0:0";
	}

	/**
	 * Sessions compare by remote address string, so SessionHandler's set treats two sessions from
	 * the same address and port as one.
	 */
	public boolean equals(Object other) {
		if (other != null && other instanceof Session) {
			return ((Session) other).remoteAddress.equals(remoteAddress);
		}
		return false;
	}

	public int hashCode() {
		return remoteAddress.hashCode();
	}

	public abstract void receive(ReadableByteChannel chnl) throws Exception;

	public final void receive() throws Exception {
		receive(channel);
	}

	public void sendFragment() throws IOException, SendException {
		if (notSent == null)
			throw new SendException("sendqueue is empty");
		LOG.log(Level.FINE, "sendFragment of {0} bytes", notSent.remaining());
		ByteBuffer b = notSent;
		notSent = null;
		send(b);

	}

	/**
	 * Pending bytes go before the new ones so output order holds: 10 queued plus 20 new form a
	 * 30-byte buffer, and if write takes 12, then 18 stay queued. The copy reads buffer.array(),
	 * so the buffer must expose a backing array.
	 */
	public void send(ByteBuffer buffer) throws IOException {
		if (notSent != null) {
			LOG.fine("send: session has unsend data");
			ByteBuffer toSend = ByteBuffer.allocate(notSent.remaining() + buffer.remaining());
			toSend.put(notSent);
			toSend.put(buffer);
			toSend.flip();
			notSent = null;
			buffer = toSend;
		}
		int sent = channel.write(buffer);
		LOG.log(Level.FINE, "{0} send {1} bytes {2} bytes remaining", new Object[] { remoteAddress, sent,
				buffer.remaining() });
		if (buffer.remaining() > 0) {
			// unable to send all data; must be queued for future send
			notSent = ByteBuffer.allocate(buffer.remaining());
			notSent.put(buffer.array(), buffer.position(), buffer.remaining());
			notSent.flip();
			// The current key lacks OP_WRITE, so the handler re-registers the session with write
			// interest. That takes the handler's queue lock, which the selector thread holds while
			// it takes keyLock, so it is called after keyLock is released.
			boolean changed;
			synchronized (keyLock) {
				changed = interestOpsChanged();
			}
			if (changed) {
				sessionHandler.registerAtSelector(this);
			}
		}
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public boolean isSendQueueNotEmpty() {
		return notSent != null;
	}

	private int getSelectOP() {
		return isSendQueueNotEmpty() ? SelectionKey.OP_WRITE | SelectionKey.OP_READ : SelectionKey.OP_READ;
	}

	/**
	 * Registers only an open channel without a valid key and attaches this session, so the
	 * selector loop finds it through the key. Registering while a cancelled key has not yet been
	 * removed by a select throws CancelledKeyException, which closes the session.
	 */
	void register() throws IOException {
		if (channel.isOpen() && (key == null || !key.isValid())) {
			try {
				synchronized (keyLock) {
					int selectOP = getSelectOP();
					LOG.log(Level.FINE, "register {0} with selectOP {1}", new Object[] { remoteAddress, selectOP });
					key = channel.register(sessionHandler.getSelector(), selectOP, this);
				}
			} catch (CancelledKeyException ex) {
				LOG.log(Level.FINE, "key is invalid - closing channel");
				close();
			}
		}
	}

	/**
	 * Removes the session first. With a valid key, unregister cancels it and the selector thread
	 * later calls close again; that call finds the key invalid and closes the channel.
	 */
	public void close() {
		sessionHandler.remove(this);
		if (key != null && key.isValid()) {
			sessionHandler.unregister(this);
		} else {
			if (channel.isOpen())
				try {
					channel.close();
				} catch (IOException ex) {
					LOG.log(Level.FINE, "close", ex.getMessage());
				}
		}
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

	/**
	 * True when the key is valid but its interest differs from what the queue needs, for example
	 * OP_READ (1) registered while pending data needs OP_READ|OP_WRITE (5).
	 */
	private boolean interestOpsChanged() {
		return key != null && key.isValid() && key.interestOps() != getSelectOP();
	}

	public boolean cancelKeyIfInterestChanged() {
		synchronized (keyLock) {
			if (interestOpsChanged()) {
				key.cancel();
				return true;
			}
			return false;
		}
	}

	public boolean cancelKey() {
		synchronized (keyLock) {
			if (key != null && key.isValid()) {
				key.cancel();
				return true;
			}
			return false;
		}
	}
	public long getIdleTime() {
		return System.currentTimeMillis() - lastActiveTime;
	}
	/**
	 * 125000 ms gives 2 minutes with a 5000 ms remainder, that is 5 seconds, so "2:05".
	 */
	public String getIdleTimeString (){
		int it = (int)getIdleTime();
		int min = (it)/(60*1000);
		it = it % (60*1000);
		int sec = it/(1000);
		return "" + min + ":" + String.format("%02d", sec);
	}
	protected void resetIdleTime() {
		lastActiveTime =  System.currentTimeMillis();
	}
}
