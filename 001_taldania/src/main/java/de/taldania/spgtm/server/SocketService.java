/*
 * Listens on one port and turns each accepted connection into a session. SocketServer calls
 * registerAtSelector, which binds and registers for OP_ACCEPT with this service attached. It then
 * calls accept whenever the key is acceptable, and each accepted channel goes to a ThreadPool task
 * that calls the subclass's createSession.
 */
package de.taldania.spgtm.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketService implements Closeable {

	private int port;
	private ServerSocketChannel channel;
	private SelectionKey key;
	private Logger logger;

	/**
	 * Create a new Service listening at the given port
	 * @param port the port to listen at
	 */
	public SocketService(int port) {
		this.port = port;
	}

	/**
	 * Called on a pool thread for each accepted connection; any exception it throws is only
	 * logged.
	 */
	abstract void createSession(SocketChannel channel) throws Exception;

	private Logger getLogger() {
		if (logger == null)
			logger = Logger.getLogger(getClass().getName());
		return logger;
	}

	void accept() throws IOException {
		// On the non-blocking channel, accept() returns null when no connection is pending.
		SocketChannel accepted = channel.accept();
		if (accepted != null) {
			ThreadPool.getInstance().execute(new Runner(accepted));
		}
	}

	/**
	 * Binds to the wildcard address at the port; on any failure the channel is closed and the
	 * exception rethrown.
	 */
	void registerAtSelector(Selector selector) throws IOException {
		InetSocketAddress bindAddress = new InetSocketAddress(port);
		try {
			channel = ServerSocketChannel.open();
			channel.configureBlocking(false);
			ServerSocket socket = channel.socket();
			socket.bind(bindAddress);
			key = channel.register(selector, SelectionKey.OP_ACCEPT);
			key.attach(this);
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "unable to start service " + bindAddress, ex);
			close();
			throw ex;
		}
	}

	void cancelKey() {
		key.cancel();
	}

	@Override
	public void close() {
		// channel is set to null only after a successful close, so a later call tries again.
		if (channel != null) {
			try {
				channel.close();
				channel = null;
			} catch (IOException e) {
				getLogger().log(Level.WARNING, "close exception", e);
			}
		}
	}

	/**
	* create the session
	*/
	private class Runner implements Runnable {
		
		SocketChannel channel;
		
		public Runner(SocketChannel channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			try {
				createSession(channel);
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "can't create session", e);
			}
		}
	}

}
