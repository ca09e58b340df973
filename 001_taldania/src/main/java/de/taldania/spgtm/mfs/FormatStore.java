package de.taldania.spgtm.mfs;

import de.taldania.spgtm.exception.FormatNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** MFSDescriptions sind Format-Beschreibungen von Ausgabe-Programmen für Endgeräte,
 * die vom MFS-Dienst bearbeitet werden. Sie enthalten eine Beschreibung der
 * Grundstruktur von Nachrichten, die an und von den Endgeräten gesendet bzw.
 * empfangen werden können.
 * Die Ablage der Formate wird in konfigurierten Verzeichnissen gehalten.
 * Bei mehreren Verzeichnissen bestimmt deren Reihenfolge, welches Format
 * verwendet wird.
 */
public class FormatStore {

    /** Formate je Label der OUTPUT-Nachricht, ein Eintrag pro Verzeichnis;
    * ein Format kann aber auch mittels FormatName selektiert werden.
    */
    private Map<String, Format[]> maps;
    /** Liste der MFS Verzeichnisse. */
    private List<String> folders;
    /**
     * logger.
     */
    private Logger logger;

    /**
     * Pairs a folder path with its key from the latest registration. Its index in pathKeys is the
     * folder level.
     */
    private static class PathKey {
        public PathKey(Path path) {
            this.path = path;
        }
        public void register(WatchService watcher) throws IOException {
            key = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }
        public Path path;
        public WatchKey key;
    }

    private class MfsFolderwatcher implements Runnable {
        public  synchronized void start(List<String> folders) throws IOException {
            // Starts only once, and only for a non-empty list. pathKeys follows the order of
            // folders, so an index is also the slot in each Format[] of maps.
            if (thread == null && folders.size() > 0) {
                doRun = true;
                for (String folder : folders) {
                    pathKeys.add(new PathKey(FileSystems.getDefault().getPath(folder)));
                }
                thread = new Thread(this, "mfs-folders");
                thread.start();
            }
        }

        public void stop() {
            try {
                Thread running;
                synchronized (this) {
                    doRun = false;
                    if (watcher != null) {
                        watcher.close();
                    }
                    running = thread;
                }
                // Joined without the lock, which the watcher thread takes at the top of each round.
                if (running != null) {
                    running.join();
                }
            } catch (Exception e) {
                getLogger().log(Level.INFO, "MfsFolderwatcher.stop", e);
            }
        }

        @Override
        public void run() {
            try {
                while (doRun) {
                    // prepare watcher
                    synchronized (this) {
                        // Checked again under the lock so a stop that ran meanwhile does not get a
                        // new watch service.
                        if (!doRun) {
                            return;
                        }
                        // Each round builds a new watch service and re-registers every folder.
                        // This refreshes each PathKey.key for the identity match below.
                        if (watcher != null) {
                            watcher.close();
                        }
                        watcher = FileSystems.getDefault().newWatchService();
                        for (PathKey pk: pathKeys) {
                            pk.register(watcher);
                        }
                    }

                    // Polls outside the lock so stop can close the service. Closing throws
                    // ClosedWatchServiceException, which ends the loop. An empty poll just
                    // rebuilds the service. Every key signalled by then is handled before the
                    // service is rebuilt.
                    WatchKey key = watcher.poll(30, TimeUnit.DAYS);
                    for (; key != null; key = watcher.poll()) {
                        PathKey pk = null;
                        int folderLevel;
                        for (folderLevel = 0; folderLevel < pathKeys.size(); folderLevel++) {
                            pk = pathKeys.get(folderLevel);
                            if (pk.key == key) {
                                break;
                            }
                        }
                        // The key is not reset; the next round replaces the whole service anyway.
                        for (WatchEvent<?> event : key.pollEvents()) {
                            Path subPath = (Path) event.context();
                            // An overflow names no file, so there is nothing to load for it.
                            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                                continue;
                            }
                            if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                                getLogger().log(Level.FINE, subPath.toFile().getAbsolutePath().toString() + " removed");
                                // Only the bare file name is available here. Removal matches only if
                                // Format.getFileName holds the same form.
                                FileRemoved(subPath.toString(), folderLevel);
                            } else { // create/modify
                                try {
                                    File f = pk.path.resolve(subPath).toFile();
                                    getLogger().log(Level.FINE, f.getAbsolutePath() + " changed");
                                    FileChanged(f, folderLevel);
                                } catch (Exception ex) {
                                    getLogger().log(Level.WARNING, pk.path.resolve(subPath).toString(), ex);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                getLogger().log(Level.WARNING, "MfsFolderwatcher interrupted", e);
            } catch (IOException ex) {
                getLogger().log(Level.WARNING, "MfsFolderwatcher i/o error", ex);
            } catch (ClosedWatchServiceException e) {
                getLogger().log(Level.FINE, "MfsFolderwatcher close", e);
            } finally {
                // Clearing the thread lets start run again after the loop ends.
                thread = null;
            }
        }

        // instance members
        private WatchService watcher;
        private List<PathKey> pathKeys = new ArrayList<PathKey>();
        private boolean doRun;
        private Thread thread;
    }

    private MfsFolderwatcher folderWatcher = new MfsFolderwatcher();


    public FormatStore(List<String> folders, Map<String, Format[]> maps) {
        this.folders = folders;
        this.maps = maps;
    }

    public void startMfsFolderMonitoring() throws IOException {
        folderWatcher.start(folders);
    }

    public void stopMfsFolderMonitoring() {
        folderWatcher.stop();
    }

    /**
     * Liefere das Format nach dem Label seiner OUTPUT-Nachricht.
     * @param name der Labelname des benoetigten Formats.
     * @return entsprechende Format-Kopie
     * @throws FormatNotFoundException
     */
    public Format getFormatByOutputMsg(String name) throws FormatNotFoundException {
        // The lowest folder level with an entry wins. A copy is returned, so callers may change it
        // freely.
        Format[] f = maps.get(name);
        if (f == null) {
            throw new FormatNotFoundException(name);
        }
        for (int i = 0; i < f.length; i++) {
            if (f[i] != null) {
                return f[i].getClone();
            }
        }
        // Also thrown when every folder slot for the label has been emptied by deletions.
        throw new FormatNotFoundException(name);
    }

    /**
     * Liefere das Format nach seinem eigentlichen Namen.
     * @param name der Name des benoetigten Formats.
     * @return entsprechendes Format (keine Kopie)
     * @throws FormatNotFoundException
     */
    public Format getFormatByName(String name) throws FormatNotFoundException {
        // Returns the shared instance, so changes affect every later lookup.
        Iterator<Format[]> it = maps.values().iterator();
        while (it.hasNext()) {
            Format[] f = it.next();
            for (int i = 0; i < f.length; i++) {
                if (f[i] != null) {
                    if (f[i].getName().equals(name)) {
                        return f[i];
                    } else { // kein weiterer Durchlauf noetig
                        break;
                    }
                }
            }
        }
        throw new FormatNotFoundException(name);
    }

    /** Entferne Formate basierend auf gelöschten Dateien.
     * @param fName Quell-Dateiname des Formats.
     * @param folderLevel Index des Verzeichnisses.
    **/
    private void FileRemoved(String fName, int folderLevel) {
        Iterator<Format[]> it = maps.values().iterator();
        while (it.hasNext()) {
            Format[] f = it.next();
            // Arrays shorter than the level have no slot for this folder.
            if (f.length > folderLevel) {
                Format form = f[folderLevel];
                if (form != null && fName.equals(form.getFileName())) {
                    f[folderLevel] = null;
                    // Stops after the first label holding this file.
                    break; // nur ein Eintrag pro Datei
                }
            }
        }
    }

    /** Füge ein Format aus einer geänderten Datei hinzu bzw. ersetze es.
     * @param file geänderte Datei
     * @param folderLevel Index des Verzeichnisses
    **/
    private void FileChanged(File file, int folderLevel) throws IOException {
        Format format = MFSUtil.readMFSDescription(file);
        if (format == null) {
            getLogger().log(Level.WARNING, "unable to parse " + file.toString());
            return;
        }
        // Without an OUTPUT message there is no label to file the format under.
        if (format.getOutputMsg() == null) {
            getLogger().log(Level.WARNING,
                format.getName() + " in folder " + folders.get(folderLevel)
                    + " don't have a MSG of type OUTPUT it will be discarded");
            return;
        }
        // Drops the file's previous entry first, because its OUTPUT label may have changed.
        FileRemoved(format.getFileName(), folderLevel);

        Format[] f = maps.get(format.getOutputMsg().getLabel());
        if (f == null) {
            // One slot per configured folder, indexed by folder level.
            f = new Format[folders.size()];
            maps.put(format.getOutputMsg().getLabel(), f);
        }
        f[folderLevel] = format;
    }


    /*
     * Liefere das Startformat des Terminals SPGTMOUT.
     */
    public Format getStartFormat() throws FormatNotFoundException {
        return getFormatByOutputMsg("SPGTMOUT");
    }
    
    /*
     * Liefere das Login-Format des Terminals STMLINOUT.
     */
    public Format getLoginFormat() throws FormatNotFoundException {
        return getFormatByOutputMsg(LoginFormat.OUTPUT_DESC_NAME);
    }

    /**
     * Liefere die Labels aller bekannten Formate.
     * @return Liste der Labels
     */
    public List<String> getFormatNames() {
        // A copy, so callers cannot change the map's keys.
        return new ArrayList<String>(maps.keySet());
    }

    /**
     * Liefere den Logger qualifiziert ueber diese Klasse.
     * @return
     */
    private Logger getLogger() {
        if (logger == null) {
            // Created on first use under the package name.
            logger = Logger.getLogger(this.getClass().getPackage().getName());
        }
        return logger;
    }
}
