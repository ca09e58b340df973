package de.taldania.spgtm.server.mps;

import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.SendException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Verteilt Eingangsnachrichten an idle MPS oder queued neue Eingangsnachrichten.
 *  Implementiert ein eventbasiertes Warteschlangenssystem.
 */
public class Dispatcher {
    /**
     * Created eagerly. Callers share its lists and lock through getInstance.
     */
    private static Dispatcher instance = new Dispatcher();

    private List<MpsSession> idleSessions;
    private List<MpsSession> busySessions;
    private List<MpsMessage> waitingMessages;
    private Logger           logger;
    /**
     * Guards idleSessions, busySessions, waitingMessages and shutdownInProgress, and is also the
     * monitor that waitForIdle waits on.
     */
    private Object           lock;
    private boolean          shutdownInProgress;

    /**
     * Konstruktor
     */
    public Dispatcher() {
        idleSessions     = new LinkedList<MpsSession>();
        busySessions     = new LinkedList<MpsSession>();
        waitingMessages  = new LinkedList<MpsMessage>();
        lock             = new Object();
    }

    /**
     * Gibt Dispatcher-Instanz zurück
     */
    public static Dispatcher getInstance() {
        return instance;
    }

    /**
     * Wird bei Zustandsänderung einer MPS benutzt (idle Connection).
     * Schaut nach, ob eine freie MPS dafür geeignet ist und eine Eingangsnachricht verarbeiten kann.
     * @throws MpsSendException
     */
    public void sessionIdle(MpsSession session)  throws MpsSendException{
        // A session flagged by closeIdleSessions is closed here instead of returning to the idle
        // list, so it takes no further message.
        if (session.shouldCloseWhenIdle()) {
            session.close();
            return;
        }
        // Per-transaction call flags are cleared before the session can be given its next message.
        session.setGuCalled(false);
        session.setGnCalled(false);
        session.setMsgInserted(false);
        session.setAltMsgInserted(false);
        session.setSpaInserted(false);
        session.setAltSpaInserted(false);
        session.setAltMsgPurged(false);

        MpsMessage msgToSend = null;

        synchronized(lock) {
            // A session closed while its transaction ran has been replaced under its id; it does
            // not return to the idle list.
            if (session.isClosed()) {
                return;
            }
            // Marking idle first removes this session from busySessions, so countRunningTrx no
            // longer counts its finished transaction.
            markSessionIdle(session);

            if ( !waitingMessages.isEmpty() ) {
                int allowedToRun;
                // Scans in arrival order. The first message whose class this server may run gets
                // the session, so later messages can overtake blocked ones.
                ListIterator<MpsMessage>msgIt = waitingMessages.listIterator(0);
                while (msgIt.hasNext()) {
                    MpsMessage message = msgIt.next();
                    // Per server and class: 0 blocks the class, including when nothing is
                    // configured. A negative value means no limit, and a positive value caps
                    // concurrent transactions of that class on this server.
                    allowedToRun = MpsConfig.getInstance().getCount(session.getServerName(), message.getIMSClass());
                    if (allowedToRun != 0) {
                        // MPS-Klasse aktiv
                        if (allowedToRun < 0) {
                            // MPS-Klasse ohne Beschränkung
                            msgToSend = message;
                            break;
                        } else {
                            // Example: with a limit of 2 and two busy sessions of this class on
                            // this server, the message stays queued.
                            if (allowedToRun > countRunningTrx(message.getIMSClass(), session.getServerName())) {
                                msgToSend = message;
                                break;
                            }
                        }
                    }
                    // MPS-Klasse gesperrt oder laufen bereits maximale Anzahl MPS in dieser Klasse
                }
                if (msgToSend != null) {
                    // Removal and busy marking happen under the lock, so no other thread can take
                    // the same message or session.
                    msgIt.remove();
                    markSessionBusy(session);
                }
            }
        }
        // Sending and starting the session thread happen after the lock is released, so sending
        // does not block other dispatching.
        if (msgToSend != null) {
            msgToSend.setWaitingDuration();
            //Wartezeit empfangene Nachricht melden
            WorkloadMonitor.getInstance().trxDequeued(msgToSend.getTrx(), msgToSend.getIMSClass(), msgToSend.getWaitingDuration());
            session.send(msgToSend);
            // Every dispatch starts a new thread running the session, named after its MPS id.
            Thread t = new Thread(session);
            t.setName(session.getMpsId());
            t.start();
            if (getLogger().isLoggable(Level.FINE)) {
                getLogger().log(Level.FINE, "dispatch " + msgToSend +  " to " + session);
            }
        }
    }

    /**
     * Stellt Eingangsnachricht einer idle-MPS zu oder stellt sie in eine Warteschlange ein,
     * falls grad keine auf die Eingangsnachricht passende positiv konfiguriert ist.
     */
    public void dispatchMessage(MpsMessage message) throws MpsSendException{
        MpsSession session = null;
        boolean anyMpsAvailable = false;
        String errMsgToSender = null;
        int allowedToRun = 0;
        synchronized (lock) {
            for (MpsSession mps : idleSessions) {
                allowedToRun = MpsConfig.getInstance().getCount(mps.getServerName(), message.getIMSClass());
                if (allowedToRun == 0) {
                    // MPS-Klasse gesperrt
                    continue;
                } else {
                    // Takes the first idle session whose server has room for this class; a negative
                    // count means no limit. It is marked busy under the lock so a concurrent
                    // dispatch cannot take it.
                    if (allowedToRun < 0 || allowedToRun > countRunningTrx(message.getIMSClass(), mps.getServerName())) {
                        markSessionBusy(mps);
                        session = mps;
                        break;
                    } else {
                        // A server allows the class but is at its limit, so the message is queued
                        // rather than rejected.
                        anyMpsAvailable = true;
                        //MPS Klasse wurde gefunden, noch keine freie MPS
                    }
                }
            }
            if (session == null) {
                //Keine freie MPS gefunden
                short cl = message.getIMSClass();
                // The message is queued only if some idle or busy session's server allows its
                // class. Otherwise the sender gets an error at once.
                if ((anyMpsAvailable == true) || (isAnyRunningMPSallowed(cl) == true)) {
                    // Read back by setWaitingDuration when sessionIdle dequeues the message.
                    message.setWaitingStart();
                    waitingMessages.add(message);
                    if (getLogger().isLoggable(Level.FINE)) {
                        getLogger().log(Level.FINE, message + " will be queued. no mps available for class " + cl);
                    }
                } else {
                    errMsgToSender = "no mps available for class " + cl;
                }
            }
        }
        if (session != null) {
            if (getLogger().isLoggable(Level.FINE)) {
                getLogger().log(Level.FINE, "send " + message + " to " + session.getServerName());
            }
            session.send(message);
            Thread t = new Thread(session);
            t.setName(session.getMpsId());
            t.start();
        }
        if (errMsgToSender != null) {
            try {
                // The rejected message is written to the workload log before the error goes to the
                // sender. If sending fails, the source is closed.
                WorkloadMonitor
                        .getInstance()
                        .logIMSOutput(message.getTrx(), message.getUserID(), message.getTerminalName(), message.getSender().getName(), message.getSender().getCurrentFormatName(),message.getMessage(), message.getMessageID());
                message.getSender().sendErrorMsg(errMsgToSender);
            } catch (SendException e) {
                getLogger().log(Level.WARNING, "can't send sysmsg '" + errMsgToSender + "to terminal", e);
                message.getSender().close();
            }
            getLogger().log(Level.SEVERE, errMsgToSender);
        }
    }

    /**
     * Removes the session, compared by identity, from whichever list holds it.
     */
    void mpsDisconnected(MpsSession session) {
        synchronized (lock) {
            if (!idleSessions.isEmpty()) {
                ListIterator<MpsSession> it = idleSessions.listIterator(0);
                while (it.hasNext()) {
                    if (it.next() == session) {
                        it.remove();
                        return;
                    }
                }
            }
            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> it = busySessions.listIterator(0);
                while (it.hasNext()) {
                    if (it.next() == session) {
                        it.remove();
                        // waitForIdle checks its condition again
                        lock.notifyAll();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Gibt auf ein Ereignis, daß ein Terminal disconnected, zurück.
     * Alle Pakete, die gerad wartend sind, werden gelöscht.
     *  Entweder verarbeitet die zugewiesene MPS das Paket, dann wird's aus
     * busysessions Liste entpppen. Andernfalls, läuft das TRX noch, bis es endet
     *  oder es läuft bis zum Timeout. Und dann wird's im Dispatcher gelöscht.
     */
    public void terminalDisconnected(MpsMsgSource session) {
        // Sessions are collected under the lock and closed after it is released.
        List<MpsSession> sessionsToClose = new ArrayList<>();
        synchronized (lock) {
            if (!waitingMessages.isEmpty()) {
                ListIterator<MpsMessage> msgIt = waitingMessages.listIterator();
                while (msgIt.hasNext()) {
                    MpsMessage msg = msgIt.next();
                    // Purged messages from this terminal stay in the queue.
                    if (msg.getSender() == session && !msg.isPurged()) {
                        msgIt.remove();
                    }
                }
            }

            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> it = busySessions.listIterator(0);
                while (it.hasNext()) {
                    MpsSession mpsSession = it.next();
                    // Busy sessions serving this terminal leave the busy list and are closed. They
                    // are not returned to idle.
                    if (mpsSession.getAssociatedMpsMessageSource() == session) {
                        it.remove();
                        mpsSession.markClosed();
                        sessionsToClose.add(mpsSession);
                    }
                }
            }
            // waitForIdle checks its condition again
            lock.notifyAll();
        }

        for (MpsSession mps : sessionsToClose) {
            mps.close();
        }
    }

    /**
     * Schließt alle Sessions. Läuft gerade eine Session, so wird die nach Beendigung der
     * Transaktion geschlossen.
     */
    void closeSessionsWhenIdle(String serverName) {
        // Integer.MAX_VALUE means every session of the server: idle ones now, busy ones once their
        // transaction ends.
        closeIdleSessions(serverName, Integer.MAX_VALUE);
    }

    /**
     * Versucht amount Sessions zu schließen. Idle Sessions werden bevorzugt.
     */
    void closeIdleSessions(String server, int amount) {
        List<MpsSession> sessionsToClose = new ArrayList<>();
        synchronized (lock) {
            int closed = 0;
            ListIterator<MpsSession> it = idleSessions.listIterator();
            while (it.hasNext()) {
                MpsSession session = it.next();
                if (session.getServerName().equals(server)) {
                    it.remove();
                    sessionsToClose.add(session);
                    // Idle sessions are taken first, and only the remainder comes from busy ones.
                    // Example: amount 3 with 2 idle sessions closes both and flags one busy
                    // session.
                    if (++closed >= amount) {
                        break;
                    }
                }
            }
            if (closed < amount) {
                it = busySessions.listIterator();
                while (it.hasNext()) {
                    MpsSession session = it.next();
                    if (session.getServerName().equals(server)) {
                        // The session stays in the busy list. sessionIdle closes it when its
                        // transaction ends.
                        session.closeWhenIdle();
                        if (++closed >= amount) {
                            break;
                        }
                    }
                }
            }
        }
        for (MpsSession mps : sessionsToClose) {
            mps.close();
        }
    }

    /**
     * Wartet bis alle MPS idle sind
     * und keine Pakete zum Versenden anstehen.
     *
     * Bei aktivem Shutdown darf kein Timeout für die empfangenen Pakete ausgelöst werden.
     *  Dieses passiert, wenn Pakete nicht unmittelbar verarbeitet werden sondern in der Warteschlange stehen bleiben.
     *  Damit nichts passiert, wird der Server nicht gestoppt, bis das letzte Paket verarbeitet wird.
     */
    public void waitForIdle() {
        synchronized(lock) {
            while (busySessions.size() > 0 || waitingMessages.size() > 0) {
                // Makes markSessionIdle call notifyAll once nothing is busy or queued; sessions
                // that leave on a disconnect notify too.
                shutdownInProgress = true;
                try {
                    // Checks again after each notify; an interrupt ends the wait.
                    lock.wait();
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public int getIdleCount() {
        return idleSessions.size();
    }

    public int getWaitingMsgCount() {
        return waitingMessages.size();
    }

    public int getBusyCount() {
        return busySessions.size();
    }

    /**
     * True if any busy session's server has a nonzero count for the class. That session may take
     * the queued message once it becomes idle.
     */
    private boolean isAnyRunningMPSallowed(int imsClass) {
        synchronized (lock) {
            for (MpsSession session : busySessions) {
                if (MpsConfig.getInstance().getCount(session.getServerName(), imsClass) != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts busy sessions on this server running the class. The lock is reentrant, so callers
     * already holding it may call this.
     */
    private int countRunningTrx(int imsClass, String server) {
        int count = 0;
        synchronized (lock){
            for (MpsSession session : busySessions) {
                if (session.getCurrentIMSClass() == imsClass &&
                        session.getServerName().equals(server)) {
                    ++count;
                }
            }
        }
        return count;
    }

    private void markSessionIdle(MpsSession session) {
        synchronized (lock) {
            // Moves the session from busy to idle without adding it twice, so it is never in both
            // lists.
            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> it = busySessions.listIterator(0);
                while (it.hasNext()) {
                    if (it.next() == session) {
                        it.remove();
                        break;
                    }
                }
            }

            for (MpsSession s : idleSessions) {
                if (s == session) {
                    return;
                }
            }
            idleSessions.add(session);

            // Wakes waitForIdle once the last busy session is idle and no message is queued.
            if (shutdownInProgress) {
                if ( busySessions.size() == 0 && waitingMessages.size() ==0 ) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Mirror of markSessionIdle: moves the session from idle to busy without adding it twice.
     */
    private void markSessionBusy(MpsSession session) {
        synchronized (lock) {
            {
                ListIterator<MpsSession> it = idleSessions.listIterator(0);
                while (it.hasNext()) {
                    if (it.next() == session) {
                        it.remove();
                        break;
                    }
                }
            }

            ListIterator<MpsSession> it = busySessions.listIterator(0);
            while (it.hasNext()) {
                if (it.next() == session) {
                    return;
                }
            }
            busySessions.add(session);
        }
    }

    public List<MPSInfo> getBusySessionInfo() {
        List<MpsSession> sessions;
        synchronized (lock) {
            // Snapshot taken under the lock. getInfo is called on the copy outside it.
            sessions = new ArrayList<>(busySessions);
        }
        List<MPSInfo> res = new ArrayList<>(sessions.size());

        for (MpsSession s : sessions) {
            res.add(s.getInfo());
        }
        return res;
    }

    public int getBusySessionsSize() {
        return busySessions.size();
    }

    public int getIdleSessionsSize() {
        return idleSessions.size();
    }

    public int getWaitingMessagesSize() {
        return waitingMessages.size();
    }

    public List<MpsMessage> getWaitingMessagesCopy() {
        synchronized (lock) {
            return new ArrayList<>(waitingMessages);
        }
    }

    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getPackage().getName());
        }
        return logger;
    }
}
