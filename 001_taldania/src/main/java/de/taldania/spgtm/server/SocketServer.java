package de.taldania.spgtm.server;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single thread accepts connections for all services. Each accepted channel is handed to the
 * thread pool.
 */
public class SocketServer {

	private Thread thread;
	private Selector selector;
	private List<SocketService> services = new ArrayList<SocketService>();
	private Logger logger;
	private volatile boolean shouldRun = true;

	private Logger getLogger() {
		if (logger == null)
			logger = Logger.getLogger(getClass().getName());
		return logger;
	}

	private class Runner implements Runnable {

		public void run() {
			while (shouldRun) {
				try {
					selector.select();
					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						SelectionKey key = iterator.next();
						// Selected keys must be removed by hand, or they are reported again after
						// the next select.
						iterator.remove();
						if (key.isValid()) {
							if (key.isAcceptable()) {
								((SocketService) key.attachment()).accept();
							}
						} else {
							((SocketService) key.attachment()).close();
						}
					}
				} catch (Exception ex) {
					// The loop continues after an error, so one failing service does not stop
					// accepting for the others.
					getLogger().log(Level.WARNING, "SocketServer Error", ex);
				}
			}
		}
	};

	/**
	 * Create a new SocketServer
	 * @param services the services to start
	 */
	public SocketServer (SocketService... services) {
		this.services.addAll(Arrays.asList(services));
	}
	
	/**
	 * Only services added before this call are bound and registered.
	 */
	public void start() throws IOException {
		selector = Selector.open();
		for (SocketService s : services) {
			s.registerAtSelector(selector);
		}
		thread = new Thread(new Runner());
		thread.start();
	}

	/**
	 * stops the given service. the service must have been started with the same Server-Instance
	 * 
	 * @param service the service to stop
	 */
	public void stop(SocketService service) {
		service.cancelKey();
		// the port is released too
		service.close();
		selector.wakeup();
	}

	public void shutdown() {
		try {
			shouldRun = false;
			// The wakeup releases a blocked select. The join ensures the thread has stopped before
			// the selector and the listening channels are closed.
			selector.wakeup();
			// There is no thread when start failed to bind a service.
			if (thread != null) {
				thread.join();
			}
			selector.close();
		} catch (Exception e) {
			getLogger().log(Level.WARNING, "shutdown", e);
		}
		for (SocketService s : services) {
			s.close();
		}
	}

	public void addService(SocketService service) {
		services.add(service);
	}

}
