/*
 * Runs one selector thread that hands socket readiness to a thread pool. register adds a session
 * to allSessions and queues it in toRegister for the selector thread. When its key is selected,
 * the loop cancels the key and gives a RequestHandler to ThreadPool, which does the I/O and queues
 * the session again. queueLock guards toRegister, toClose and key processing, and wakeup lets a
 * blocked select see new work. start must run before register, since it opens the selector.
 */
package de.taldania.spgtm.server;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionHandler<S extends Session> {

	/**
	 * Readiness flags are taken before the key is cancelled, because the ready set of a cancelled
	 * key can no longer be queried. Pending data is written before reading, and any exception
	 * closes the session.
	 */
	private class RequestHandler implements Runnable {

		private S session;
		private boolean readAble, writeAble;

		public RequestHandler(S session, boolean write, boolean read) {
			this.session = session;
			this.writeAble = write;
			this.readAble = read;
		}

		@Override
		public void run() {
			try {
				if (session.isSendQueueNotEmpty() && writeAble) {
					session.sendFragment();
				}
				if (readAble) {
					session.receive();
				}
				registerAtSelector(session);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "communication error", e);
				session.close();
			}
		}

	}

	private static Logger LOG = Logger.getLogger(SessionHandler.class.getName());
	private Runnable runner = new Runnable() {
		// Sessions whose key was just cancelled for an interest change; they can be registered
		// again only after a select has removed the cancelled key.
		private List<Session> chgnRegistration = new ArrayList<Session>();
		private Queue<SelectionKey> selectedKeys = new ArrayDeque<SelectionKey>();

		// A valid key with outdated interest is cancelled and its session deferred; otherwise
		// register runs, which does nothing while a valid key remains.
		private void registerSessions() {
			while (!toRegister.isEmpty()) {
				Session s = toRegister.poll();
				try {
					if (s.cancelKeyIfInterestChanged()) {
						LOG.log(Level.FINE, "changing registration of {0}", s.getRemoteAddress());
						chgnRegistration.add(s);
					} else {
						s.register();
					}
				} catch (IOException e) {
					LOG.log(Level.WARNING, "unable to register", e);
					s.close();
				}
			}
		}

		@Override
		public void run() {
			try {
				while (shouldRun) {
					// Keys picked up by the previous pass's selectNow are already selected, so the
					// blocking select is skipped and they are handled at once.
					if (selector.selectedKeys().isEmpty()) {
						selector.select();
					}

					synchronized (queueLock) {
						// take all ready keys from the selector at once
						selectedKeys.addAll(selector.selectedKeys());
						// clear the selected keys, or else they'll still be in this set
						// for the next selector run
						selector.selectedKeys().clear();
						while (!selectedKeys.isEmpty()) {
							SelectionKey key = selectedKeys.poll();
							S session = (S) key.attachment();
							// skip keys that have been cancelled or sessions already closed
							if (key.isValid() && session.isOpen()) {
								LOG.log(Level.FINE, "channel {0} is ready for i/o", session.getRemoteAddress());
								RequestHandler rh = new RequestHandler(session, key.isWritable(), key.isReadable());
								// cancel the key while the request is handled;
								// it gets re-registered when the handler is done
								key.cancel();
								// handle the request in the thread pool
								ThreadPool.getInstance().execute(rh);
							}
						}
						// all handled SelectionKeys are cancelled and must be re-registered
						if (shouldRun) {
							// toRegister must be processed here to avoid OP_WRITE busy loop (because of
							// SelectionKey cancellation in select - see cancelKeyIfInterestChanged method)
							registerSessions();
							// selectNow flushes the cancelled keys, so the deferred sessions can
							// be registered with their new interest.
							if (!chgnRegistration.isEmpty()) {
								selector.selectNow();
								toRegister.addAll(chgnRegistration);
								chgnRegistration.clear();
								registerSessions();
							}
						}
						// close removed sessions
						while (!toClose.isEmpty()) {
							toClose.poll().close();
						}
					}
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "SessionHandler died", ex);
			}
		}
	};
	private Selector selector;
	private Thread thread;
	private Set<S> allSessions = Collections.synchronizedSet(new HashSet<S>());
	private Queue<Session> toRegister = new ArrayDeque<Session>();
	private Queue<Session> toClose = new ArrayDeque<Session>();
	private Object queueLock = new Object();
	private volatile boolean shouldRun;

	/**
	 * A session equal by remote address to one already held is not queued again.
	 */
	public void register(S session) throws ClosedChannelException {
		if (allSessions.add(session)) {
			registerAtSelector(session);
		}
	}

	/**
	 * Skips sessions already queued, so repeated requests before the next loop pass lead to one
	 * registration.
	 */
	void registerAtSelector(Session session) {
		synchronized (queueLock) {
			if (!toRegister.contains(session)) {
				toRegister.add(session);
				selector.wakeup();
			}
		}
	}

	/**
	 * If a valid key was just cancelled, closing is deferred to the selector thread through
	 * toClose; without a valid key the session closes itself directly.
	 */
	public void unregister(Session session) {
		if (session.cancelKey()) {
			synchronized (queueLock) {
				toClose.add(session);
				selector.wakeup();
			}
		} else {
			session.close();
		}
	}

	public void remove(Session session) {
		allSessions.remove(session);
	}

	protected void start() throws IOException {
		shouldRun = true;
		selector = Selector.open();
		thread = new Thread(runner, "Session-Handler");
		thread.start();
	}

	protected Selector getSelector() {
		return selector;
	}

	public int getSessionCount() {
		return allSessions.size();
	}

	/**
	 * Iterates a copy, because each close removes its session from allSessions.
	 */
	public void closeAllSessions() {
		Iterable<S> tmpList = getAllSessions();
		for (Session s : tmpList) {
			s.close();
		}
	}

	public Iterable<S> getAllSessions() {
		return new ArrayList<S>(allSessions);
	}

	/**
	 * The selector is closed only after the loop thread has ended.
	 */
	public void shutdown() {
		try {
			closeAllSessions();
			shouldRun = false;
			selector.wakeup();
			thread.join();
			selector.close();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "shutdown error", e);
		}
	}

	/**
	 * Iterating the synchronized set requires holding its lock by hand. HashSet order is
	 * unspecified, so any match may be returned, or null if there is none.
	 */
	public S getFirstOf(SessionMatcher<S> matcher) {
		synchronized (allSessions) {
			Iterator<S> it = allSessions.iterator();
			while (it.hasNext()) {
				S session = it.next();
				if (matcher.match(session)) {
					return session;
				}
			}
			return null;
		}

	}

	public Iterable<S> getAll(SessionMatcher<S> matcher) {
		List<S> result = new ArrayList<S>();
		synchronized (allSessions) {
			Iterator<S> it = allSessions.iterator();
			while (it.hasNext()) {
				S session = it.next();
				if (matcher.match(session)) {
					result.add(session);
				}
			}
		}
		return result;
	}
}
