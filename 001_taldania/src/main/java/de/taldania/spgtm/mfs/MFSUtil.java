/*
 * Turns IMS MFS source files into Format objects in two stages. createMFSRecords reads a file as
 * cp1252 and yields one MfsRecord per statement (label, operation, operand, with continuation
 * lines joined). parseMFS then walks those records with a small state machine: FMT blocks fill a
 * Format with DField screen fields and DEV/DPAGE settings, and MSG blocks build MSG objects with
 * MField message fields that attach to the format named by SOR. Formats are shared across files
 * through a FormatContainer over one map keyed by format name, with one array slot per folder.
 * After all folders are read, the public entry point re-keys those arrays by the label of the
 * first output MSG. Most malformed input is logged and skipped; only a missing or non-directory
 * folder throws.
 */
package de.taldania.spgtm.mfs;

import de.taldania.spgtm.exception.InitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for parsing/reading the IMS MFS files.
 * <br><br>
 * A statement is continued on the next line if column 72 is not blank. The operand of a continuation line starts
 * at column 16.
 */
public class MFSUtil {

    /**
     * Top-level parser position: none between blocks, fmt after an FMT statement until FMTEND, msg
     * after a parsed MSG statement until MSGEND.
     */
    private enum ParserState {
        none, fmt, msg
    }

    /**
     * Keyword state for DPAGE operands; CURSOR is the only keyword acted on, and every other
     * keyword maps to none.
     */
    private enum DPageParseState {
        none, cursor
    }

    /**
     * Keyword state for MSG operands, set by the most recent TYPE, SOR or NXT keyword and reset to
     * none once that keyword's parameter has been used.
     */
    private enum MsgParserState {
        none, type, sor, next
    }

    /**
     * Keyword state for DEV operands; each token's state comes only from its own keyword, and
     * anything unrecognised maps to none.
     */
    private enum DevParserState {
        none, type, feat, sysmsg, pfk
    }

    /**
     * Keyword state for DFLD operands; the state comes from each token's keyword alone.
     */
    private enum DFLDParserState {
        none, pos, lth, attr
    }

    /**
     * Keyword state for MFLD operands after the first token; none also covers positional system
     * literal names such as TIME.
     */
    private enum MFLDParserState {
        none, lth, attr
    }

    /**
     * Operations the parser accepts. A record whose operation is not in this set is logged at INFO
     * and skipped, and so is a record whose operation is null, because HashSet.contains(null) is
     * false here. ALPHA, TITLE, PRINT and END pass this filter but have no branch of their own in
     * parseMFS.
     */
    private static final Set<String> ALL_OPERATIONS = new HashSet<String>(
            Arrays.asList("FMT", "DEV", "DIV", "DPAGE", "DFLD", "DO", "ENDDO", "MSG", "MFLD", "MSGEND", "FMTEND", "ALPHA",
                    "TITLE", "PRINT", "SEG", "END"));

    /**
     * Stays null until getLogger first needs it, then holds the package logger.
     */
    private Logger logger;

    /**
     * Written only by parseMFS, which resets it to none at the start of each call, so it does not
     * carry over between files.
     */
    private ParserState state;

    /**
     * Gives parseMFS a view of the shared format map that is fixed to one folder: getFormat and
     * addFormat read and write only the slot at curFolderPos. A new container over the same map is
     * made for every file, so formats from all files and folders build up in that map.
     */
    static class FormatContainer {

        /**
         * The constructor replaces this initial map with the caller's map, so every addFormat
         * writes into the caller's map.
         */
        private Map<String, Format[]> formatsByName = new HashMap<>();
        /**
         * Length given to each new per-name array; it must be greater than curFolderPos, or
         * addFormat fails with an index error.
         */
        private int folderCount;
        /**
         * Index of the folder whose file is being parsed; readMFSDescription uses 0 with a count
         * of 1.
         */
        private int curFolderPos;

        public FormatContainer(Map<String, Format[]> formatsByName, int folderCount, int curFolderPos) {
            this.formatsByName = formatsByName;
            this.folderCount = folderCount;
            this.curFolderPos = curFolderPos;
        }

        /**
         * Returns null both when the name is unknown and when the name is known but this folder's
         * slot is still empty, for example when the format exists only in another folder.
         */
        public Format getFormat(String name) {
            Format[] fArr = formatsByName.get(name);
            if (fArr != null) {
                return fArr[curFolderPos];
            }
            return null;
        }

        /**
         * The first format with a given name creates an array of folderCount nulls. A second
         * format with the same name in the same folder overwrites the slot. parseMFS therefore
         * rejects a second FMT whose stored format already has DFields before it gets here.
         */
        public void addFormat(Format f) {
            Format[] fArr = formatsByName.get(f.getName());
            if (fArr == null) {
                fArr = new Format[folderCount];
                formatsByName.put(f.getName(), fArr);
            }
            fArr[curFolderPos] = f;
        }
    }

    /**
     * Values from a DO operand: how many times the fields collected up to ENDDO are repeated, and
     * how far apart the repetitions are in rows.
     */
    static class DoParams {

        /**
         * Number of repetitions. parseDo sets -1 when the operand is not numeric, and the multiply
         * loops then run zero times.
         */
        private int counter;
        /**
         * Rows between repetitions, passed to DField.incRow; 1 when the DO operand gives no second
         * value. MFLD repetition does not use it.
         */
        private int lineIncrement;

        public DoParams(int counter, int lineIncrement) {
            this.counter = counter;
            this.lineIncrement = lineIncrement;
        }

        public int getCounter() {
            return counter;
        }

        public int getLineIncrement() {
            return lineIncrement;
        }
    }

    /**
     * Leaves logger null, so getLogger falls back to the package logger.
     */
    private MFSUtil() {
    }

    /**
     * @param logger the logger to use, or null for the default logger
     */
    private MFSUtil(Logger logger) {
        // A null logger is allowed; getLogger replaces it with the package logger the first time a
        // message is logged.
        this.logger = logger;
    }

    /**
     * This method reads the MFS files in the specified folders and returns the Format objects. For every format an
     * entry with one Format per folder will be created. The entry is referenced by the label of the first output MSG
     * of the format. If no Format is available for a position in the folder list the array element will be null.
     *
     * @param folders paths to the folders which contain the MFS Files e.g "./mfs"
     * @return an array of Formats mapped to the IMS MSG names
     */
    public static Map<String, Format[]> readMFSDescriptions(List<String> folders) throws InitializationException {
        // A new instance per call keeps the parser state and the logger separate for each read.
        MFSUtil util = new MFSUtil(null);
        return util.doReadMFSDescriptions(folders);
    }

    /**
     * This method parses one FMT series from the given file.
     *
     * @param f path to the format file
     */
    public static Format readMFSDescription(File f, Logger logger) throws IOException {
        // A new instance per call; the result is whatever parseMFS returns for this single file.
        MFSUtil util = new MFSUtil(logger);
        return util.processSingleFormatFile(f);
    }

    /**
     * This method parses one FMT series from the given file. This method uses a default logger
     *
     * @param f path to the format file
     */
    public static Format readMFSDescription(File f) throws IOException {
        // Delegates with a null logger, which getLogger turns into the package logger.
        return readMFSDescription(f, null);
    }

    /**
     * Uses a private one-slot container (folderCount 1, position 0). The map is dropped
     * afterwards, so only the returned Format is kept: the one from the last FMT statement in the
     * file, or null.
     */
    private Format processSingleFormatFile(File f) throws IOException {
        Map<String, Format[]> formats = new HashMap<String, Format[]>();
        return parseMFS(createMFSRecords(f), new FormatContainer(formats, 1, 0));
    }

    /**
     * Two phases. First every file of every folder is parsed into formatsByName, with folder i
     * writing slot i. Then the arrays are re-keyed by the label of an output MSG.
     */
    private Map<String, Format[]> doReadMFSDescriptions(List<String> folders) throws InitializationException {
        Map<String, Format[]> formatsByName = new HashMap<String, Format[]>();
        for (int i = 0; i < folders.size(); i++) {
            String folder = folders.get(i);
            File fDir = new File(folder);
            // A missing folder or a plain file aborts the whole read with InitializationException,
            // even if earlier folders were already parsed.
            if (!fDir.exists()) {
                throw new InitializationException('"' + fDir.toString() + "\" does not exist");
            }
            if (!fDir.isDirectory()) {
                throw new InitializationException('"' + fDir.toString() + "\" must be a folder");
            }
            // listFiles gives no guaranteed order. When two files in one folder define the same
            // FMT, which one is kept depends on that order, because parseMFS returns null for the
            // later one.
            File[] mfsFiles = fDir.listFiles();
            for (File f : mfsFiles) {
                // Only plain files are parsed; subfolders and names starting with '.' are skipped.
                if (f.isFile() && f.getName().charAt(0) != '.') {
                    try {
                        // A new container over the shared map with index i, so formats and
                        // messages from this file go into slot i of each name's array.
                        Format format = parseMFS(createMFSRecords(f),
                                new FormatContainer(formatsByName, folders.size(), i));
                        if (format != null) {
                            getLogger().log(Level.FINE, "FMT " + format.getName() + " found");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        getLogger().log(Level.WARNING, f + " doesn't match the specification.", e);
                    } catch (IOException e) {
                        getLogger().log(Level.WARNING, f + " isn't readable.", e);
                    }
                }
            }
        }

        // Phase two. For each name's array the slots are tried in folder order. The first non-null
        // slot that has an output MSG decides the key, and the whole array, other folders
        // included, is stored under that MSG label. Example: array [null, fmtB] where fmtB's first
        // output MSG is OUT1 gives the entry OUT1 -> [null, fmtB]. Two arrays with the same output
        // label replace each other in HashMap iteration order.
        Map<String, Format[]> formatsByOutMsg = new HashMap<String, Format[]>();
        for (Iterator<Format[]> it = formatsByName.values().iterator(); it.hasNext(); ) {
            Format[] fArr = it.next();
            // The slot index is also the folder index, which is why folders.get(i) names the
            // folder in the warning below.
            for (int i = 0; i < fArr.length; i++) {
                if (fArr[i] != null) {
                    MSG oMsg = null;
                    // Only the first output MSG in messages() order counts; further output
                    // messages of the same format add no keys.
                    for (MSG msg : fArr[i].messages()) {
                        if (msg.getType() == MSG.Type.output) {
                            oMsg = msg;
                            break;
                        }
                    }
                    // The break stops at the first slot that gives a key, so slots in later
                    // folders are not checked for an output MSG.
                    if (oMsg != null) {
                        formatsByOutMsg.put(oMsg.getLabel(), fArr);
                        break;
                    } else {
                        // A slot without an output MSG is logged and the next folder's slot is
                        // tried; if no slot has one, the array does not appear in the result at
                        // all.
                        getLogger().log(Level.WARNING, fArr[i].getName() + " in folder " + folders.get(i)
                                + " don't have a MSG of type OUTPUT it will be discarded");
                    }
                }
            }
        }
        return formatsByOutMsg;
    }

    /**
     * Multiplies the DFields in a format which are inside a DO loop. The index of the multiplied DField will be
     * appended to the name of the Field. The name will be truncated to a length of six characters before appending the
     * index.
     */
    private void multiplyDFields(Format format, List<DField> repeatFields, DoParams params, MfsRecord record) {
        // The collected DFields are emitted once per repetition. The outer loop counts repetitions
        // from 1 to counter and the inner loop runs over the fields in source order, so the output
        // is grouped by repetition. A counter of 0 or -1 adds nothing, and the collected fields
        // are lost.
        if (format != null) {
            DField f;
            // The loop index is the 1-based suffix. Example: name ITEMNAME, counter 3, increment 2
            // gives ITEMNA01, ITEMNA02 and ITEMNA03, with row offsets 0, 2 and 4.
            for (int i = 1; i < params.getCounter() + 1; i++) {
                for (Iterator<DField> it = repeatFields.iterator(); it.hasNext(); ) {
                    // Each repetition works on a clone, so the collected originals are never added
                    // and can be cleared at ENDDO.
                    f = it.next().clone();
                    // The first repetition keeps the original row, since (1 - 1) * increment is 0.
                    f.incRow((i - 1) * params.getLineIncrement());
                    String label = f.getName();
                    if (label != null) {
                        // Keeping at most six characters leaves room for the two-digit suffix,
                        // giving eight characters in total.
                        if (label.length() > 6) {
                            // 6 is the length of the label part
                            label = label.substring(0, 6);
                        }
                    } else {
                        // An unnamed field still gets a name, made of the suffix alone: "01",
                        // "02", and so on.
                        label = "";
                        log(record, Level.WARNING, "MFLD statement without a label in a DO loop.");
                    }
                    // %02d pads to two digits; from repetition 100 on, the suffix has three digits
                    // and the name grows to nine characters.
                    f.setName(String.format("%1$s%2$02d", label, i));
                    // A duplicate only produces a warning; the clone is still added next to the
                    // existing field.
                    if (f.hasName() && format.getField(f.getName()) != null) {
                        log(record, Level.WARNING, "duplicate label " + f.getName());
                    }
                    format.addField(f);
                }
            }
        }
    }

    /**
     * Works like multiplyDFields but for MFields: there is no row shift, only the repetition count
     * is used, and labels get the same six-character-plus-two-digit form.
     */
    private void multiplyMFields(MSG message, List<MField> repeatFields, int doCounter, MfsRecord record) {
        if (message != null) {
            MField f;
            for (int i = 1; i < doCounter + 1; i++) {
                for (Iterator<MField> it = repeatFields.iterator(); it.hasNext(); ) {

                    try {
                        // A clone failure skips just that field in that repetition; the remaining
                        // fields and repetitions are still added.
                        f = (MField) it.next().clone();
                        String label = f.getLabel();
                        if (label != null) {
                            if (label.length() > 6) {
                                // 6 is the length of the label part
                                label = label.substring(0, 6);
                            }
                        } else {
                            label = "";
                            log(record, Level.WARNING, "MFLD statement without a label in a DO loop.");
                        }
                        // Example: label AMOUNTX in a DO of 2 becomes AMOUNT01 and AMOUNT02.
                        f.setLabel(String.format("%1$s%2$02d", label, i));
                        if (f.hasLabel() && message.getMField(f.getLabel()) != null) {
                            log(record, Level.WARNING, "duplicate label " + f.getLabel());
                        }
                        // Duplicates are added as well, after the warning above.
                        message.addField(f);
                    } catch (CloneNotSupportedException e) {
                        // This should not happen
                        getLogger().log(Level.WARNING, "can't clone Field", e);
                    }
                }
            }
        }
    }

    /**
     * Walks the records through the ParserState machine. DO and ENDDO share doParams across both
     * block types, and the two repeat lists hold fields until ENDDO. The return value is the
     * format of the most recent FMT statement, even if its FMTEND never came. It is null when the
     * file has no FMT, or when a duplicate FMT or an inconsistent state stops the walk early.
     */
    private Format parseMFS(List<MfsRecord> records, FormatContainer formatContainer) {
        Format format = null;
        MSG msg = null;
        state = ParserState.none;
        DoParams doParams = null;
        // Fields that appear between DO and ENDDO are held here instead of being added to the
        // format; ENDDO clones them into the format and clears the list.
        List<DField> repeatDFields = new ArrayList<DField>();
        List<MField> repeatMFields = new ArrayList<MField>();
        DField field;

        for (MfsRecord record : records) {
            try {
                // Unknown operations are skipped in every state, so they neither open nor close a
                // block.
                if (!ALL_OPERATIONS.contains(record.getOperation())) {
                    // unknown operation. just ignore
                    log(record, Level.INFO, "unknown operation " + record.getOperation() + " ignored");
                    continue;
                }

                switch (state) {
                    case none:
                        if ("FMT".equals(record.getOperation())) {
                            // Without a label the FMT cannot be looked up or stored. The state
                            // stays none, so the following DFLD records are ignored until the next
                            // FMT or MSG.
                            if (record.getLabel() == null) {
                                // FMT operation without label. this can't be parsed.
                                log(record, Level.WARNING, "FMT operation without label");
                                continue;
                            }
                            // A format already in this folder's slot is reused. That happens when
                            // an earlier MSG named it in SOR, and its messages are kept.
                            format = formatContainer.getFormat(record.getLabel());
                            if (format == null) {
                                format = new Format(record.getLabel(), record.getfName());
                            } else {
                                // A stored format that already has DFields means a second FMT with
                                // the same name in this folder. The rest of the file is abandoned
                                // and null is returned.
                                if (format.hasDFields()) {
                                    log(record, Level.WARNING, "duplicate FMT detected: " + format.getName());
                                    return null;
                                }
                            }
                            log(record, Level.FINE, "FMT " + record.getLabel() + " found");
                            state = ParserState.fmt;
                            continue;
                        }
                        if ("MSG".equals(record.getOperation())) {
                            // parseMSG has already attached the new MSG to the format named by its
                            // SOR operand. When it fails, the state stays none and the MSG's MFLD
                            // records are ignored.
                            msg = parseMSG(record, formatContainer);
                            if (msg == null) {
                                log(record, Level.WARNING, "MSG can't be parsed");
                                continue;
                            }
                            state = ParserState.msg;
                            continue;
                        }
                        // Other operations outside a block are ignored without a log entry.
                        break;
                    case fmt:
                        if (format == null) {
                            log(record, Level.WARNING, "format is null");
                            return null;
                        }

                    /* ----------------DFLD ---------------------------------------_.. */

                        if ("DFLD".equals(record.getOperation())) {
                            // parseDFLD returns null when POS is missing or a literal is invalid;
                            // such fields are dropped below.
                            field = parseDFLD(record);
                            if (field != null) {
                                // Inside an open DO the field is only collected. It reaches the
                                // format at ENDDO, and not at all if FMTEND arrives first.
                                if (doParams != null) {
                                    repeatDFields.add(field);
                                    continue;
                                }
                                // A duplicate name logs a warning, but the field is still added.
                                if (field.hasName() && format.getField(field.getName()) != null) {
                                    log(record, Level.WARNING, "duplicate label");
                                }
                                format.addField(field);
                            } else {
                                log(record, Level.WARNING, "DFLD operation ignored");
                                continue;
                            }
                            continue;
                        }

                    /* --------------- FMTEND --------------------------------_.. */

                        if ("FMTEND".equals(record.getOperation())) {
                            // add entry to folder container
                            formatContainer.addFormat(format);
                            // The format is registered in the container only here, at FMTEND. A
                            // FMT block without FMTEND may still be returned but is not stored. An
                            // unclosed DO ends here, and its collected fields are dropped.
                            state = ParserState.none;
                            if (doParams != null) {
                                log(record, Level.WARNING, "missing ENDDO");
                                doParams = null;
                                repeatDFields.clear();
                            }
                            continue;
                        }

                    /* ----------------DEV------------------------------------------ */

                        if ("DEV".equals(record.getOperation())) {
                            // DEV sets format-wide values such as SYSMSG and the PFK settings on
                            // the current format.
                            parseDEV(format, record);
                            continue;
                        }
                        // DIV is accepted without effect.
                        if ("DIV".equals(record.getOperation())) {
                            continue;
                        }

                    /* --------------- DPAGE----------------------------------------- */

                        if ("DPAGE".equals(record.getOperation())) {
                            parseDPAGE(format, record);
                            continue;
                        }
                        // A second DO is ignored, so the first ENDDO closes the outer DO; a later
                        // ENDDO then logs that it has no DO.
                        if ("DO".equals(record.getOperation())) {
                            if (doParams != null) {
                                log(record, Level.WARNING, "invalid nested DO statement");
                                continue;
                            }
                            // A non-numeric operand still gives a non-null DoParams with counter
                            // -1. The fields are then collected and multiplied zero times. A DO
                            // with no operand throws out of parseDo, and the catch below leaves
                            // doParams null.
                            doParams = parseDo(record);
                            continue;
                        }
                        if ("ENDDO".equals(record.getOperation())) {
                            if (doParams == null) {
                                log(record, Level.WARNING, "ENDDO without DO statement");
                                continue;
                            }
                            // The fields are multiplied before the list is cleared and doParams
                            // reset; in the other order nothing would be emitted.
                            multiplyDFields(format, repeatDFields, doParams, record);
                            repeatDFields.clear();
                            doParams = null;
                            continue;
                        }
                        log(record, Level.FINE, "unrecognized line in FMT block");
                        break;
                    case msg:
                        if (msg == null) {
                            log(record, Level.WARNING, "msg is null");
                            return null;
                        }

                    /* -----------------MSGEND----------------------------------------- */

                        if ("MSGEND".equals(record.getOperation())) {
                            // The cursor field name comes from the most recent FMT in this file,
                            // if any, not from the format named by this MSG's SOR.
                            if (format != null) {
                                msg.markCursorField(format.getCursorFieldName());
                            }
                            state = ParserState.none;
                            // Fields left over from a DO that was never closed are dropped here
                            // without a warning, unlike at FMTEND.
                            repeatMFields.clear();
                            doParams = null;
                            continue;
                        }
                        if ("SEG".equals(record.getOperation())) {
                            parseSeg(msg, record);
                            continue;
                        }
                        if ("MFLD".equals(record.getOperation())) {
                            MField oField = parseMFLD(record);
                            if (oField != null) {
                                // MFLDs inside a DO are held until ENDDO, just like DFLDs.
                                if (doParams != null) {
                                    repeatMFields.add(oField);
                                    continue;
                                }
                                if (oField.hasLabel() && msg.getMField(oField.getLabel()) != null) {
                                    log(record, Level.WARNING, "duplicate label");
                                }
                                // A duplicate label is added anyway, after the warning above.
                                msg.addField(oField);
                            } else {
                                log(record, Level.WARNING, "MFLD operation ignored");
                                continue;
                            }
                        } else if ("DO".equals(record.getOperation())) {
                            // Nested DO handling is the same as in the FMT block: the inner DO is
                            // ignored with a warning.
                            if (doParams != null) {
                                log(record, Level.WARNING, "invalid nested DO statement");
                                continue;
                            }
                            doParams = parseDo(record);
                            continue;
                        } else if ("ENDDO".equals(record.getOperation())) {
                            if (doParams == null) {
                                log(record, Level.WARNING, "ENDDO without DO statement");
                                continue;
                            }
                            // Only the repetition count matters here; the line increment applies
                            // to DFLD rows alone.
                            multiplyMFields(msg, repeatMFields, doParams.getCounter(), record);
                            repeatMFields.clear();
                            doParams = null;
                        } else {
                            log(record, Level.FINE, "unrecognized line in MSG block");
                        }
                    // MSG branches that do not continue fall through into this break, which does
                    // nothing more.
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Any exception from one record is logged with the file name and line number, and
                // parsing continues with the next record in the same state.
                log(record, ex);
            }
        }

        // If an FMT block had no FMTEND, this format was never stored in the container but is
        // still returned.
        return format;

    }

    /**
     * Only the GRAPHIC keyword of a SEG operand is acted on; other keywords are skipped silently.
     */
    private void parseSeg(MSG msg, MfsRecord record) {
        MfsOperand op;
        // parse operand
        List<MfsOperand> tokens = splitOperand(record);
        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {
            op = it.next();
            if ("GRAPHIC".equals(op.getKeyWord())) {
                // GRAPHIC without a value or with a value other than YES or NO stops the scan, so
                // later keywords in the same SEG are not looked at.
                if (op.getParams().size() < 1) {
                    log(record, Level.WARNING, "GRAPHIC operand without parameter");
                    return;
                }

                String param = op.getParam(0);
                // Example: SEG GRAPHIC=YES sets graphic to true, and GRAPHIC=NO sets it to false.
                if ("YES".equals(param)) {
                    msg.setGraphic(true);
                } else if ("NO".equals(param)) {
                    msg.setGraphic(false);
                } else {
                    log(record, Level.WARNING, "unknown GRAPHIC operand: " + param);
                    return;
                }
            }
        }
    }

    /**
     * The result depends only on the keyword s: LTH, ATTR, or none for anything else.
     */
    private MFLDParserState getMFieldState(MFLDParserState oldState, String s) {

        MFLDParserState state = oldState;

        if ("LTH".equals(s)) {
            state = MFLDParserState.lth;
        } else if ("ATTR".equals(s)) {
            state = MFLDParserState.attr;
        } else {
            state = MFLDParserState.none;
        }

        return state;
    }

    /**
     * The first token decides what kind of field is made: a literal gives a literal field, SCA an
     * unnamed field, LTH a filler named TXFILLER, and any other name a labelled field. Later
     * tokens then set length, value, ATTR or a system literal. The fallback length is 1, and null
     * is returned when no field could be made.
     */
    private MField parseMFLD(MfsRecord record) {
        List<MfsOperand> tokens = splitOperand(record);

        MFLDParserState state = MFLDParserState.none;

        // An MFLD with no operand, or one that splitOperand rejected because of a blank, gives no
        // tokens and therefore no field.
        if (tokens.size() <= 0) {
            log(record, Level.WARNING, "MFLD statement without operand");
            return null;
        }

        MField field = null;

        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {
            MfsOperand op = it.next();
            if (op.isLiteral()) {

                // A literal after a label fills that labelled field. Example: (NAME,'HELLO') gives
                // label NAME, length 5 and value HELLO; the value drops the apostrophes, so the
                // length is the token length minus 2.
                if (field == null) {
                    field = MField.createByLiteral(op.getKeyWord());
                } else {
                    // A later literal replaces any length set before it in token order, and a
                    // later LTH replaces this length in turn.
                    field.setLength(op.getKeyWord().length() - 2);
                    field.setStringValue(op.getKeyWord().substring(1, op.getKeyWord().length() - 1));
                }

                continue;
            }
            // Every token after the first is read as a modifier of the field made so far.
            if (field != null) {
                state = getMFieldState(state, op.getKeyWord());

                switch (state) {

                    case lth:
                        try {
                            if (op.getParams().size() > 0) {
                                field.setLength(Integer.parseInt(op.getParam(0)));
                            } else {
                                log(record, Level.WARNING, "MFLD: numeric LTH expected");
                            }
                        } catch (NumberFormatException ex) {
                            log(record, Level.WARNING, "MFLD: numeric LTH expected");
                        }

                        break;

                    case attr:
                        if (op.getParams().size() > 0) {
                            // Only YES or NO are stored; any other value is logged and ignored.
                            if (!"YES".equals(op.getParam(0)) && !"NO".equals(op.getParam(0))) {
                                log(record, Level.WARNING, "MLFD: unexpected value of ATTR <" + op.getParam(0) + '>');
                            } else {
                                field.setAttrYes(op.getParam(0));
                            }
                        }
                        break;
                    case none:
                        // A positional name after the field name selects a system literal together
                        // with its fixed length. Example: (STAMP,TIME) gives label STAMP, length 8
                        // and the TIME literal. A keyword operand that is not LTH or ATTR ends up
                        // here too and is only logged.
                        if (!op.isPosParam()) {
                            log(record, Level.WARNING, "unknown operand");
                            break;
                        }
                        // Found system Literal e.g.TIME
                        switch (op.getKeyWord()) {
                            case "LTSEQ":
                                field.setLength(5);
                                field.setSystemLiteral(MField.SystemLiteral.LTSEQ);
                                break;
                            case "LTNAME":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.LTNAME);
                                break;
                            case "TIME":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.TIME);
                                break;
                            case "DATE1":
                            case "YYDDD":
                                field.setLength(6);
                                field.setSystemLiteral(MField.SystemLiteral.DATE1);
                                break;
                            case "DATE2":
                            case "MMDDYY":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.DATE2);
                                break;
                            case "DATE3":
                            case "DDMMYY":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.DATE3);
                                break;
                            case "DATE4":
                            case "YYMMDD":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.DATE4);
                                break;
                            case "DATE1Y4":
                            case "YYYYDDD":
                            case "DATEJUL":
                                field.setLength(8);
                                field.setSystemLiteral(MField.SystemLiteral.DATE1Y4);
                                break;
                            case "DATE2Y4":
                            case "MMDDYYYY":
                            case "DATEUSA":
                                field.setLength(10);
                                field.setSystemLiteral(MField.SystemLiteral.DATE2Y4);
                                break;
                            case "DATE3Y4":
                            case "DDMMYYYY":
                            case "DATEEUR":
                                field.setLength(10);
                                field.setSystemLiteral(MField.SystemLiteral.DATE3Y4);
                                break;
                            case "DATE4Y4":
                            case "YYYYMMDD":
                            case "DATEISO":
                                field.setLength(10);
                                field.setSystemLiteral(MField.SystemLiteral.DATE4Y4);
                                break;
                            case "LPAGENO":
                                field.setLength(4);
                                field.setSystemLiteral(MField.SystemLiteral.LPAGENO);
                                break;
                            case "LTMSG":
                                field.setLength(14);
                                field.setSystemLiteral(MField.SystemLiteral.LTMSG);
                                break;
                            default:
                                log(record, Level.WARNING,
                                        "MFLD: (dfldname," + op.getKeyWord() + ") is not supported. ");
                                break;
                        }
                    default:
                        break;
                }
            } else if ("SCA".equals(op.getKeyWord())) {
                field = new MField();
            } else if ("LTH".equals(op.getKeyWord())) {
                // A leading LTH makes a filler field. The break below leaves the token loop, so
                // anything after LTH=n in this MFLD is ignored.
                field = MField.createByLabel("TXFILLER");

                try {
                    if (op.getParams().size() > 0) {
                        field.setLength(Integer.parseInt(op.getParam(0)));
                    } else {
                        log(record, Level.WARNING, "MFLD: numeric LTH expected");
                    }
                } catch (NumberFormatException ex) {
                    log(record, Level.WARNING, "MFLD: numeric LTH expected");
                }
                // This break leaves the token loop, not a switch.
                break;
            } else {
                field = MField.createByLabel(op.getKeyWord());
            }
        }
        // Example: "MFLD NAME" has no LTH, so its length becomes 1.
        if (field != null && field.getLength() == 0) {
            log(record, Level.FINE, "MFLD: LTH not found. Using default value 1");
            field.setLength(1);
        } else if (field == null) {
            log(record, Level.WARNING, "can not parse MFLD: literal or label required");
        }
        return field;
    }

    /**
     * label mandatory
     */
    private MSG parseMSG(MfsRecord record, FormatContainer formatContainer) {
        // The label becomes the MSG's label; for output messages it is also the key used by
        // readMFSDescriptions.
        if (record.getLabel() == null) {
            log(record, Level.WARNING, "can not parse MSG without label");
            return null;
        }

        MsgParserState state = MsgParserState.none;
        List<MfsOperand> tokens = splitOperand(record);
        // The type is read when SOR creates the MSG, so TYPE=OUTPUT only counts if it comes before
        // SOR. A TYPE after SOR does not change the message.
        MSG.Type msgType = MSG.Type.input;
        MSG msg = null;
        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {

            MfsOperand s = it.next();

            // Each keyword sets the state for its own token, so its value is handled in the switch
            // below within the same iteration.
            if ("TYPE".equals(s.getKeyWord())) {
                state = MsgParserState.type;
            } else if ("SOR".equals(s.getKeyWord())) {
                state = MsgParserState.sor;
            } else if ("NXT".equals(s.getKeyWord())) {
                state = MsgParserState.next;
            } else {
                // An unsupported keyword keeps the previous state, which is none once the previous
                // keyword's value has been used.
                log(record, Level.WARNING, "Keyword not supported '" + s.getKeyWord() + "' in MSG");
            }
            switch (state) {

                case type:
                    if (s.getParams().size() > 0) {
                        state = MsgParserState.none;
                        if ("INPUT".equals(s.getParam(0))) {
                            // input is the default type
                        } else if ("OUTPUT".equals(s.getParam(0))) {
                            msgType = MSG.Type.output;
                            log(record, Level.FINE, "OUTPUT MSG " + record.getLabel() + " found");
                        } else {
                            log(record, Level.WARNING, "unknow type '" + s + "' in MSG");
                        }
                    }
                    break;
                case sor:
                    if (s.getParams().size() > 0) {
                        // The MSG object exists only after SOR has been seen; an NXT before it has
                        // nothing to set and is dropped.
                        msg = new MSG(record.getLabel(), msgType);

                        // The format is looked up in this folder's slot only. If it is absent, an
                        // empty Format is created and registered, so a MSG may come before its
                        // FMT, and that FMT then reuses the object.
                        Format format = formatContainer.getFormat(s.getParam(0));
                        if (format == null) {
                            format = new Format(s.getParam(0), record.getfName());
                            formatContainer.addFormat(format);
                        }
                        format.addMessage(msg);
                        state = MsgParserState.none;
                    }
                    break;
                case next:
                    if (s.getParams().size() > 0) {
                        if (msg != null) {
                            msg.setNxt(s.getParam(0));
                        }
                        state = MsgParserState.none;
                    }
                    break;
                default:
                    break;
            }
        }
        // Without SOR no MSG is made and null is returned; parseMFS logs once more and stays in
        // state none.
        if (msg == null) {
            log(record, Level.WARNING, "can not parse MSG without SOR");
        }
        return msg;
    }

    /**
     * The result depends only on s: CURSOR, or none for anything else.
     */
    private DPageParseState getDPageParserState(DPageParseState oldState, String s) {

        DPageParseState state = oldState;

        if ("CURSOR".equals(s)) {
            state = DPageParseState.cursor;
        } else {
            state = DPageParseState.none;
        }
        return state;
    }

    /**
     * Reads the cursor position and optional cursor field name from CURSOR and stores them on the
     * format. Nothing is stored unless both row and column parse as numbers greater than zero.
     */
    private void parseDPAGE(Format format, MfsRecord record) {
        DPageParseState state = DPageParseState.cursor;
        int indexGleich;

        if (record.getOperand() != null) {
            // The rewrite uses the first '=' of the operand and only fires when it is followed by
            // "((" and the operand ends with ')'.
            indexGleich = record.getOperand().indexOf("=");
            if (indexGleich != -1) {
                // Example: CURSOR=((5,10,NAME)) is stored back on the record as
                // CURSOR=(5,10,NAME), dropping the second '(' and the final ')' so the keyword
                // split sees one plain list.
                if (record.getOperand().charAt(indexGleich + 1) == '(' && record.getOperand()
                        .charAt(indexGleich + 2) == '(' && record.getOperand()
                        .charAt(record.getOperand().length() - 1) == ')') {
                    String operand = record.getOperand().substring(0, indexGleich + 1);
                    operand += record.getOperand().substring(indexGleich + 2, record.getOperand().length() - 1);
                    record.setOperand(operand);
                }
            }
        }

        // parse operand
        List<MfsOperand> tokens = splitOperand(record);

        int col = -1;
        int row = -1;
        String cursorField = null;

        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {

            MfsOperand s = it.next();

            state = getDPageParserState(state, s.getKeyWord());
            switch (state) {
                case cursor:
                    // The first two values are row and column; a value that is not numeric leaves
                    // that coordinate at -1, which fails the check below.
                    if (s.getParams().size() >= 2) {
                        try {
                            row = Integer.parseInt(s.getParam(0));
                        } catch (NumberFormatException ex) {
                            log(record, Level.WARNING, "DPAGE: numeric line expected");
                        }
                        try {
                            col = Integer.parseInt(s.getParam(1));
                        } catch (NumberFormatException ex) {
                            log(record, Level.WARNING, "DPAGE: numeric column expected");
                        }
                        // The third value, when present, is the cursor field name; without it
                        // setCursor gets null.
                        if (s.getParams().size() >= 3) {
                            cursorField = s.getParam(2);
                        }
                    }
                    break;
                case none:
                    log(record, Level.FINE, "DPAGE: Keyword " + s.getKeyWord() + " is not supported");
                    break;
                default:
                    break;
            }
        }
        // the values of col and row in 3270 start from one
        if (col > 0 && row > 0) {
            // Example: CURSOR=(1,1) sets row 1 and column 1 with no field name, while CURSOR=(0,1)
            // only logs a warning.
            format.setCursor(cursorField, row, col);
        } else {
            log(record, Level.WARNING, "DPAGE: Cursor Positon not found");
        }
    }

    /**
     * The result depends only on s; keywords other than TYPE, FEAT, SYSMSG and PFK map to none.
     */
    private DevParserState getDevParserState(DevParserState oldState, String s) {

        DevParserState state = oldState;

        if ("TYPE".equals(s)) {
            state = DevParserState.type;
        } else if ("FEAT".equals(s)) {
            state = DevParserState.feat;
        } else if ("SYSMSG".equals(s)) {
            state = DevParserState.sysmsg;
        } else if ("PFK".equals(s)) {
            state = DevParserState.pfk;
        } else {
            state = DevParserState.none;
        }
        return state;
    }

    /**
     * Scans the DEV keyword operands. TYPE and FEAT are only checked, SYSMSG stores the system
     * message field, and PFK stores the PFK field name and the key assignments. Each keyword is
     * handled on its own token, so their order does not matter.
     */
    private void parseDEV(Format format, MfsRecord record) {
        DevParserState state = DevParserState.none;
        List<MfsOperand> tokens = splitOperand(record);

        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {

            MfsOperand s = it.next();
            state = getDevParserState(state, s.getKeyWord());
            switch (state) {

                case type:
                    if (!s.getParams().isEmpty()) {
                        // Any value containing 3270, such as 3270-A2, passes without a warning.
                        if (!s.getParam(0).contains("3270")) {
                            log(record, Level.WARNING, "Only 3270 is supported.");
                        }
                    }
                    break;
                case feat:
                    // Only FEAT=IGNORE is accepted silently; any other FEAT value logs that FEAT
                    // is not supported.
                    boolean b = !"IGNORE".equals(s.getParam(0));
                    if (!s.getParams().isEmpty() && b) {
                        log(record, Level.WARNING, "Keyword not supported 'FEAT' in DEV");
                    }
                    break;
                case sysmsg:
                    if (!s.getParams().isEmpty()) {
                        // Only the first SYSMSG value is stored.
                        format.setSysMsg(s.getParam(0));
                    }
                    break;
                case pfk:
                    // The PFK values reach this point already split by splitParams, which keeps
                    // pairs such as 10='EXIT' together as single values.
                    if (!s.getParams().isEmpty()) {
                        for (int i = 0; i < s.getParams().size(); i++) {
                            String param = s.getParam(i);

                            // A parameter with '=' as its second or third character is a pair. The
                            // one or two characters before it are the key, padded to the two digits
                            // that Format matches, and the quoted text after it is the value.
                            // Example: 10='EXIT' gives key 10 and value EXIT, 1='HELP' key 01. A
                            // literal is passed whole to the one-argument addSupportedPFKey, and
                            // anything else names the PFK field.
                            int assign = param.indexOf('=');
                            if (assign == 1 || assign == 2) {
                                format.addSupportedPFKey((assign == 1 ? "0" : "") + param.substring(0, assign),
                                        param.substring(assign + 2, (param.length() - 1)).trim());
                            } else if (param.startsWith("'")) {
                                format.addSupportedPFKey(param);
                            } else {
                                format.setPfk(param);
                            }
                        }
                    }
                    break;
                // Reached for every keyword mapped to none, that is any DEV keyword other than the
                // four above.
                default:
                    log(record, Level.WARNING, "Key " + s.getKeyWord() + " in DEV is not supported.");
                    break;
            }
        }
    }

    /**
     * Parses "count[,lineIncrement[,colIncrement]]". Example: "3,2" gives counter 3 and increment
     * 2, and "4" gives counter 4 and increment 1. Text after the first blank is cut from the
     * record's operand itself, so the record is changed.
     */
    private DoParams parseDo(MfsRecord record) {
        try {
            // Only a blank after the first character counts; pos 0 is not cut.
            int pos = record.getOperand().indexOf(' ');
            if (pos > 0) {
                record.setOperand(record.getOperand().substring(0, pos));
            }

            // A third part, the column increment, is read only to log a warning.
            String[] parts = record.getOperand().split(",");

            int counter;
            int increment;

            // parts[0] must parse, otherwise the catch below returns counter -1.
            counter = Integer.parseInt(parts[0]);
            increment = 1;

            if (parts.length > 1) {
                increment = Integer.parseInt(parts[1]);
            }
            if (parts.length > 2) {
                log(record, Level.WARNING, "column increment is not suported");
            }

            return new DoParams(counter, increment);

        } catch (NumberFormatException ex) {
            // Counter -1 and increment 0 still open a DO in parseMFS. Fields up to ENDDO are then
            // collected and multiplied zero times, so they are dropped.
            log(record, Level.WARNING, "DO operation with non numeric operand");
            return new DoParams(-1, 0);
        }
    }

    /**
     * Splits the operand of a record into positional and keyword operands. Whitespace outside of literals is not
     * supported.
     */
    private List<MfsOperand> splitOperand(MfsRecord record) {
        // Returns keyword tokens (keyword plus params) and positional tokens (keyword holds the
        // value, literal or not). Three layouts are handled: positional values before the first
        // '=', no '=' at all, and keywords only. Any blank outside a literal gives an empty list.
        List<MfsOperand> tokens = new ArrayList<MfsOperand>();
        String op = record.getOperand();
        String keys = op;
        int indexPosKomma;
        int indexPosGleich;
        int ende = 0;
        int pos;
        int begin;

        // An empty or null operand gives an empty list without a warning.
        if (op == null || op.isEmpty()) {
            return tokens;
        }

        // whitespace outside of literals is not supported
        boolean leerzeichen = calcNextOccurenceWithoutLiteral(record, keys, " ", 0, false, false, false) != -1;
        // The operand should already have had its comment cut off by createMFSRecords, so a blank
        // left here is treated as an error and no tokens are produced.
        if (leerzeichen) {
            log(record, Level.WARNING, "Whitespaces are not allowed in operands:" + op);

        } else {

            // Both searches skip characters inside apostrophes, so a comma or '=' within a literal
            // does not split the operand.
            indexPosGleich = calcNextOccurenceWithoutLiteral(record, keys, "=", 0);
            indexPosKomma = calcNextOccurenceWithoutLiteral(record, keys, ",", 0);
            // A comma before the first '=' means the operand starts with positional values.
            // Example: 'TEXT',POS=(1,2) yields the literal token 'TEXT', and parsing then goes on
            // with ",POS=(1,2)".
            if (indexPosKomma != -1 && indexPosKomma < indexPosGleich) {

                // nicht benannte Paramter werden je nach Anzahl der Klammern oder Apostrophen extrahiert
                int indexBeginKeyValue = splitPositionalParams(record, op, tokens, indexPosKomma, indexPosGleich);
                // The remaining keyword part begins at a comma, which the loop below skips as the
                // separator before the first key.
                keys = keys.substring(indexBeginKeyValue);
            } else if (indexPosGleich == -1) {
                // No '=' at all: every comma-separated part is a positional token, literal if it
                // starts with an apostrophe. Example: (NAME,TIME) gives positional tokens NAME and
                // TIME.
                int beginKomma = calcNextOccurenceWithoutLiteral(record, op, ",", 0);

                // If there is no key, add the params to the position parameters.
                if (beginKomma == keys.length()) {
                    keys = keys.substring(0, beginKomma - 1);
                }
                // Clearing keys afterwards makes the keyword loop below do nothing for this
                // layout.
                List<String> posOps = splitOperandParams(keys, record);
                for (String ops : posOps) {
                    if (ops.startsWith("'")) {
                        tokens.add(createMfsOperand(ops, true, false));
                    } else {
                        tokens.add(createMfsOperand(ops, false, true));
                    }
                }
                keys = "";
            }
            // Each pass reads one KEY=value pair, starting at ende, which is just past the
            // previous value.
            while (ende < keys.length()) {

                // If no '=' remains, the rest is dropped with a warning and the tokens found so
                // far are returned.
                pos = calcNextOccurenceWithoutLiteral(record, keys, "=", ende);
                begin = calcNextOccurenceWithoutLiteral(record, keys, ",", ende);
                if (pos == -1) {
                    ende = keys.length();
                    log(record, Level.WARNING, "End of line ignored: " + op);
                    return tokens;
                }

                // The key starts after the comma that comes before the '='; for the very first
                // pair, with no such comma, it starts at ende.
                if (begin != -1 && begin <= pos) {
                    begin++;
                } else {
                    begin = ende;
                }

                // Example: "POS=(1,2),LTH=5,ATTR=(PROT,HI)" gives POS [1,2], then LTH [5], then
                // ATTR [PROT,HI].
                String key = keys.substring(begin, pos);
                MfsOperand operand = new MfsOperand();
                operand.setKeyWord(key.trim());
                int indexL1 = -1;
                int indexL2 = -1;

                // A trailing '=' with no value ends parsing and drops that key.
                if (pos + 1 >= keys.length()) {
                    return tokens;
                }
                // Benannte Parameter werden entsprechend der MFS Beschreibung parsen
                ende = pos + 1;
                // The first character of the value decides how far the value goes.
                char c = keys.charAt(ende);
                String params = "";
                switch (c) {
                    // Benannte Parameter in Klammern. Extraktion des Gesamtstrings bis zur schliessenden Klammer.
                    case '(':
                        // A parenthesised value runs to the next ')' outside a literal,
                        // parentheses included; splitParams later strips them.
                        ende = calcNextOccurenceWithoutLiteral(record, keys, ")", pos + 1);
                        if (ende < 0) {
                            log(record, Level.WARNING, "matching pair not found");
                            ende = keys.length();
                            break;
                        }
                        ende++;
                        params = keys.substring(pos + 1, ende);
                        break;
                    case ',':
                        // A value starting with a comma runs to the comma after it, or past the
                        // closing apostrophe of a literal in between. The leading comma gives an
                        // empty part that splitParams drops.
                        ende = keys.indexOf(",", pos + 2);
                        indexL1 = keys.indexOf("'", pos + 1);
                        indexL2 = keys.indexOf("'", indexL1 + 1);
                        if (indexL1 != -1) {
                            if (ende > indexL1) {
                                ende = keys.indexOf(',', indexL2);
                            }

                        }
                        if (ende == -1) {
                            ende = keys.length();
                        }
                        params = keys.substring(pos + 1, ende);
                        break;
                    default:
                        // An unbracketed value runs to the next comma, unless an apostrophe comes
                        // first, in which case it runs to the first comma after the closing
                        // apostrophe.
                        indexL1 = keys.indexOf("'", pos + 1);
                        indexL2 = keys.indexOf("'", indexL1 + 1);
                        int indexkomma = keys.indexOf(",", pos + 1);
                        // Example: NXT='A,B',X=1 gives the value 'A,B' instead of stopping at the
                        // comma inside the literal.
                        if (indexL1 != -1 && (indexL1 == -1 || indexkomma >= indexL1)) {
                            ende = keys.indexOf(",", indexL2);
                        } else {
                            ende = keys.indexOf(",", pos + 1);
                        }
                        if (ende == -1) {
                            ende = keys.length();
                        }
                        params = keys.substring(pos + 1, ende);
                        break;
                }
                // PFK values go straight to splitParams so that assignments such as 10='EXIT'
                // survive as one value each; they skip the '=' check below.
                if ("PFK".equals(operand.getKeyWord())) {
                    operand.setParams(splitParams(params));
                    tokens.add(operand);
                    continue;
                }
                // Any other value containing '=' is accepted only when that '=' lies between the
                // first pair of apostrophes; otherwise the key is dropped with a warning.
                int indexGleich = params.indexOf("=");

                indexL1 = params.indexOf("'");
                indexL2 = params.indexOf("'", indexL1 + 1);

                if (indexGleich != -1) {
                    // Operand nicht durch ein String  zerteilt
                    if (indexL1 == -1 || indexL2 == -1 || indexGleich == -1 || indexGleich <= indexL1 || indexGleich >= indexL2) {
                        log(record, Level.WARNING, params + " isn't supported");
                        continue;
                    }
                }
                // splitOperandParams keeps literals whole while splitting the rest on commas.
                operand.setParams(splitOperandParams(params, record));
                tokens.add(operand);
            }
        }
        return tokens;
    }

    /**
     * Extracts the positional parameters in front of the keyword parameters.
     *
     * @return with the value of the updated begin index of the key value pairs
     */
    private int splitPositionalParams(MfsRecord record, String op, List<MfsOperand> tokens, int indexPosKomma,
            int indexPosGleich) {
        // Handles the first positional part in one of three forms: a leading literal, a leading
        // parenthesised list, or a single unquoted value. It returns the offset in op where the
        // keyword pairs begin, which is always at a comma or at the end of op.
        int beginLiteral = op.indexOf('\'');
        int beginKlammer = calcNextOccurenceWithoutLiteral(record, op, "(", 0);
        int indexBeginKeyValue = op.length();

        // Extract Position Parameter quoted
        if (beginLiteral == 0) {
            // Example: 'TEXT',POS=(1,2) adds the literal 'TEXT' with its apostrophes and returns
            // 6, the index of the comma.
            int endeLiteral = op.indexOf('\'', beginLiteral + 1);
            if (endeLiteral != -1) {
                tokens.add(createMfsOperand(op.substring(beginLiteral, endeLiteral + 1), true, false));
                indexBeginKeyValue = endeLiteral + 1;
            }

        } else if (beginKlammer == 0) {
            // The closing bracket is found outside literals, so a ')' inside an apostrophe pair
            // does not end the list.
            int endeKlammer = calcNextOccurenceWithoutLiteral(record, op, ")", beginKlammer);
            if (endeKlammer != -1) {

                String value = op.substring(0, endeKlammer + 1);
                List<String> posOps = splitOperandParams(value, record);
                for (String ops : posOps) {
                    if (ops.startsWith("'")) {
                        tokens.add(createMfsOperand(ops, true, false));
                    } else {
                        tokens.add(createMfsOperand(ops, false, true));
                    }
                }
                // Schiebt falls nötig IndexBeginKeyValue zum letzen Komma vor Keyvaluepaars.
                int altindex = 0;
                // Moves from comma to comma until the next comma lies after the first '=' or none
                // is left, and keeps the last comma before the '='. Example: (A,B),X=1 stops at
                // index 5, so the keyword part becomes ",X=1".
                while (indexPosKomma < indexPosGleich) {
                    if (indexPosKomma != -1) {
                        altindex = indexPosKomma;
                        indexPosKomma = calcNextOccurenceWithoutLiteral(record, op, ",", altindex + 1);
                    } else {
                        break;
                    }
                }
                indexBeginKeyValue = altindex;
            } else {
                getLogger().log(Level.WARNING, "Wrong bracket position. " + op);
            }

        } else {
            // Extract Position Parameter unquoted
            tokens.add(createMfsOperand(op.substring(0, indexPosKomma), false, true));
            // Example: NAME,LTH=5 adds positional NAME and returns 4.
            indexBeginKeyValue = indexPosKomma;
        }
        return indexBeginKeyValue;
    }

    /**
     * The value is trimmed, and a literal keeps its apostrophes, which later callers strip.
     */
    private MfsOperand createMfsOperand(String value, boolean literal, boolean positional) {
        MfsOperand operand = new MfsOperand();
        operand.setLiteral(literal);
        operand.setPosParam(positional);
        operand.setKeyWord(value.trim());
        return operand;
    }

    /**
     * Alternates between text outside literals, which is split on commas with parentheses removed,
     * and literals, which are kept whole with their apostrophes. Example: (A,'X,Y',B) gives A,
     * 'X,Y', B.
     */
    private List<String> splitOperandParams(String s, MfsRecord record) {

        List<String> params = new ArrayList<>();
        int indexLiteral1;
        int indexLiteral2;

        // Without apostrophes the whole string simply goes through splitParams.
        if (s.contains("'")) {
            indexLiteral1 = 0;
            indexLiteral2 = s.indexOf("'");
            for (;;) {
                if (indexLiteral2 != -1) {
                    String value = s.substring(indexLiteral1, indexLiteral2);
                    params.addAll(splitParams(value));
                }
                // indexLiteral2 is the opening apostrophe, so this finds the closing one of the
                // same pair.
                indexLiteral1 = s.indexOf("'", indexLiteral2 + 1);
                if (indexLiteral1 >= 0) {
                    params.add(s.substring(indexLiteral2, indexLiteral1 + 1));
                } else {
                    // An unmatched apostrophe ends the split; the values found so far are
                    // returned, and the text after that apostrophe is lost.
                    log(record, Level.WARNING, "matching ' not found");
                    return params;
                }
                indexLiteral1++;
                indexLiteral2 = s.indexOf("'", indexLiteral1);
                // After the last literal, the rest of the string is split as plain text and the
                // method returns.
                if (indexLiteral2 == -1) {
                    indexLiteral2 = s.length();
                    params.addAll(splitParams(s.substring(indexLiteral1, indexLiteral2)));
                    return params;
                }
            }
        } else {
            // This branch also covers strings that are entirely plain text.
            params.addAll(splitParams(s));
            return params;
        }
    }

    /**
     * Find the next occurrence of a character which is outside a literal e.g. the next comma or the next space.
     *
     * @param record the MfsRecord with the originalLine
     * @param search the String which should be searched
     * @param speChar which character should be searched
     * @param index from where to start the search
     * @return index of the next occurrence. -1 stands for no other occurrences
     */
    private int calcNextOccurenceWithoutLiteral(MfsRecord record, String search, String speChar, int index) {
        return calcNextOccurenceWithoutLiteral(record, search, speChar, index, false, false, false);
    }

    /**
     * Find the next occurrence of a character which is outside a literal e.g. the next comma or the next space.
     *
     * @param record the MfsRecord with the originalLine
     * @param search the String which should be searched
     * @param speChar which character should be searched
     * @param index from where to start the search
     * @param checkKonsistenz log a warning if the number of apostrophes is odd
     * @param startLiteral search begins in a literal
     * @param endLiteral search ends in a literal
     * @return index of the next occurrence. -1 stands for no other occurrences
     */
    private int calcNextOccurenceWithoutLiteral(MfsRecord record, String search, String speChar, int index,
            boolean checkKonsistenz, boolean startLiteral, boolean endLiteral) {
        // Gives the first index of speChar at or after index that is not between a pair of
        // apostrophes. It checks in turn the stretch before the first apostrophe, each stretch
        // between a closing and the next opening apostrophe, and finally the text after the last
        // apostrophe. Example: "'A B' C" searched for a blank from 0 gives 5, skipping the blank
        // at 2.
        int pos = -1;
        List<Integer> posLiteral = new ArrayList<>();
        // Only apostrophes at or after index are collected, so the search assumes index is not
        // inside a literal unless startLiteral says so.
        int indexLiteral = search.indexOf("'", index);

        // An apostrophe cannot be searched for because it is what marks the literals.
        if (speChar.equals("'")) {
            // NOT POSSIBLE
            throw new IllegalArgumentException("' not possible.");

        }

        // collect the positions of all apostrophes
        while (indexLiteral != -1) {
            posLiteral.add(indexLiteral);
            indexLiteral = search.indexOf("'", indexLiteral + 1);
        }

        // An odd count means a literal is not closed within search; it is only reported when
        // checkKonsistenz is set.
        if (posLiteral.size() % 2 != 0 && checkKonsistenz) {
            log(record, Level.WARNING, "odd-numbered of sign: ' in " + search);
        }

        // keine Literale
        if (posLiteral.isEmpty()) {
            // Without apostrophes this is a plain indexOf from index.
            return search.indexOf(speChar, index);
        }

        // With startLiteral, a single apostrophe closes a literal begun on an earlier line, so the
        // blank test before it is skipped.
        boolean skipStartTest = startLiteral && speChar.equals(" ") && posLiteral.size() == 1;
        // With endLiteral, a single apostrophe opens a literal that continues on the next line, so
        // blanks after it are not searched for.
        boolean skipEndTest = endLiteral && speChar.equals(" ") && posLiteral.size() == 1;
        // Suche ab index bis zum ersten Literal
        int pos1 = index;
        int pos2 = 0;

        // Suche vor erstem Literal
        if (posLiteral.get(0)
                != 0 && !skipStartTest) {
            // A hit before the first apostrophe is returned; -1 also satisfies the check and is
            // returned when speChar does not occur at all.
            pos2 = posLiteral.get(0);
            pos = search.indexOf(speChar, index);
            if (pos <= pos2) {
                return pos;
            }
            // Ignor Sign in Literal
            else {
                pos = -1;
            }
        }

        // Suche zwischen Literalpaaren
        for (int i = 1; i < posLiteral.size() - 1; i = i + 2) {
            // Odd list positions are closing apostrophes and the next even positions are openings,
            // so this searches each gap between two literals.
            pos1 = posLiteral.get(i);
            pos2 = posLiteral.get(i + 1);
            pos = search.indexOf(speChar, pos1);
            if (pos <= pos2) {
                return pos;
            }
            // Ignor Sign in Literal
            else {
                pos = -1;
            }
        }

        // Suche zwischen letzen Literal und Ende
        if (posLiteral.get(posLiteral.size() - 1)
                != search.length() && !skipEndTest) {
            // The last apostrophe is always before search.length(), so unless skipEndTest is set,
            // the search continues after it.
            return search.indexOf(speChar, posLiteral.get(posLiteral.size() - 1));
        }
        // Reached with -1 when skipEndTest hid the text after a lone apostrophe.
        return pos;
    }

    /**
     * Splits on commas, removes every parenthesis, and drops parts that are blank; the parts kept
     * are not trimmed. Example: (PFKIN,1='HELP') gives PFKIN and 1='HELP'.
     */
    private List<String> splitParams(String s) {
        List<String> params = new ArrayList<String>();
        // String.split drops trailing empty parts, and the blank check below drops the inner ones,
        // as in "(A,,B)".
        String[] values = s.split(",");

        for (int i = 0; i < values.length; i++) {
            // Commas cannot remain after split, so only the parenthesis removals change anything.
            values[i] = values[i].replace(",", "");
            values[i] = values[i].replace("(", "");
            values[i] = values[i].replace(")", "");
            if (!values[i].trim().isEmpty()) {
                params.add(values[i]);
            }
        }
        return params;
    }

    /**
     * The result depends only on s: POS, LTH, ATTR, or none.
     */
    private DFLDParserState getDFieldState(DFLDParserState oldState, String s) {

        DFLDParserState state = oldState;

        if ("POS".equals(s)) {
            state = DFLDParserState.pos;
        } else if ("LTH".equals(s)) {
            state = DFLDParserState.lth;
        } else if ("ATTR".equals(s)) {
            state = DFLDParserState.attr;
        } else {
            state = DFLDParserState.none;
        }
        return state;
    }

    /**
     * Builds one screen field from a DFLD operand. A literal gives a literal field (named by the
     * label if there is one); otherwise the label gives a named field. POS, LTH and ATTR then fill
     * it in. A field without a valid POS is always discarded by returning null.
     */
    private DField parseDFLD(MfsRecord record) {
        DFLDParserState state = DFLDParserState.none;
        DField field = null;
        List<MfsOperand> tokens = null;
        boolean hasPosition = false;

        // a DFLD without operand is not supported
        if (record.getOperand() == null || "".equals(record.getOperand())) {
            // Without an operand there can be no POS, so nothing is returned.
            log(record, Level.WARNING, "DFLD operation without operand");
            return null;
        }

        // Example: 'TEXT',POS=(1,2) yields a literal token followed by the POS keyword with params
        // 1 and 2.
        tokens = splitOperand(record);

        for (Iterator<MfsOperand> it = tokens.iterator(); it.hasNext(); ) {
            MfsOperand op = it.next();
            if (op.isLiteral()) {
                // More than two characters means the literal has content between its apostrophes;
                // '' is rejected and ends parsing of this DFLD with null.
                if (op.getKeyWord().length() > 2) {
                    field = DField.createByLiteral(op.getKeyWord());
                    if (record.getLabel() != null) {
                        field.setName(record.getLabel());
                    }
                } else {
                    log(record, Level.WARNING, "DFLD invalid literal: " + op.getKeyWord());
                    return null;
                }
                continue;
            }

            // The labelled field is created lazily, at the first keyword token, unless a literal
            // came first.
            if (field == null && record.getLabel() != null) {
                field = DField.createByLabel(record.getLabel());
            }
            // With neither a literal nor a label, each keyword is skipped with its own warning,
            // and the method ends by returning null.
            if (field == null) {
                log(record, Level.WARNING, "DFLD operation without label and without literal");
                continue;
            }

            // Each keyword is handled on its own token, so POS, LTH and ATTR may appear in any
            // order.
            state = getDFieldState(state, op.getKeyWord());
            int row, col, lth;
            switch (state) {

                case pos:
                    // POS needs row and column; a third value such as a page number is not read.
                    if (op.getParams().size() >= 2) {
                        row = -1;
                        col = -1;
                        try {
                            row = Integer.parseInt(op.getParam(0));
                            col = Integer.parseInt(op.getParam(1));
                        } catch (NumberFormatException ex) {
                            log(record, Level.WARNING, "can not parse POS");
                        }
                        // Negative or unparsed values are rejected; zero passes this check.
                        if (row < 0 || col < 0) {
                            log(record, Level.WARNING, "can not parse POS");
                            break;
                        }
                        field.setColumn(col);
                        field.setRow(row);
                        hasPosition = true;
                    }
                    break;

                case lth:
                    // LTH must be a positive integer, otherwise only a warning is logged and the
                    // length stays as it was, for example the literal's length.
                    lth = -1;
                    try {
                        lth = Integer.parseInt(op.getParam(0));
                    } catch (NumberFormatException ex) {
                        log(record, Level.WARNING, "can not parse LTH");
                    }
                    if (lth > 0) {
                        field.setLength(lth);
                    } else {
                        log(record, Level.WARNING, "can not parse LTH");
                    }
                    break;

                case attr:
                    // Each recognised attribute name adds its own byte through addAttribute;
                    // NOMOD, NORM and ALPHA add none.
                    for (int i = 0; i < op.getParams().size(); i++) {
                        String attr = op.getParam(i);

                        if (attr.length() > 0) {
                            // A parameter starting with a blank ends the attribute list for this
                            // token, because the text after it is taken as a comment.
                            if (Character.isWhitespace(attr.charAt(0))) {
                                // this is no attribute but a comment!!!
                                break;
                            }

                            if ("PROT".equals(attr)) {
                                field.addAttribute((byte) 0x20);
                            } else if ("HI".equals(attr)) {
                                field.addAttribute((byte) 0x08);
                            } else if ("NUM".equals(attr)) {
                                field.addAttribute((byte) 0x10);
                            } else if ("MOD".equals(attr)) {
                                field.addAttribute((byte) 0x01);
                            } else if ("NOMOD".equals(attr)) {
                                // NOMOD adds no attribute
                            } else {
                                if ("NODISP".equals(attr)) {
                                    field.addAttribute((byte) 0x0c);
                                } else if ("NORM".equals(attr) || "ALPHA".equals(attr)) {
                                    // Nothing
                                } else {
                                    log(record, Level.WARNING, "unknown attribute: '" + attr + "'.");
                                }
                            }
                        }
                    }
                    break;
                case none:
                    log(record, Level.WARNING, "unknown operand: '" + op.getKeyWord() + "'.");
                    break;
                default:
                    break;
            }
        }

        // A field without a length is only reported here; it is still returned if it has a
        // position.
        if (field == null || field.getLength() == 0) {
            log(record, Level.WARNING, "DFLD operation without literal and without LTH");
        }

        // POS is mandatory, so a field without it is discarded even when everything else parsed.
        if (!hasPosition) {
            log(record, Level.WARNING, "POS not found");
            field = null;
        }

        return field;
    }

    /**
     * Creates a List of records from a file. Every record refers to one statement in the file; continuation lines are
     * appended to the operand of the statement.
     *
     * @param f refers to a MFS source file
     * @throws IOException
     */
    private List<MfsRecord> createMFSRecords(File f) throws IOException {
        // Splits the file into statements: the label is in the first columns, the operation is the
        // next word, and the operand follows it. A non-blank column 72 continues the operand on
        // following lines from column 16. Every statement records the line number of its first
        // line, and blank or '*' comment lines produce no record.
        ArrayList<MfsRecord> mfsRecords = new ArrayList<>();
        MfsRecord record;
        String contOperand;
        String line;
        int lineCounter = 0;
        int beginoperation;
        int endeoperation;
        int beginoperand;
        int leerzeichen;
        int anzLiterale;

        // cp1252 is always used to decode, whatever the platform's default charset is.
        try (FileInputStream fileIn = new FileInputStream(f);
                InputStreamReader streamReader = new InputStreamReader(fileIn, Charset.forName("cp1252")); //$NON-NLS-1$
                BufferedReader reader = new BufferedReader(streamReader);) {

            while ((line = reader.readLine()) != null) {
                lineCounter++;

                // A comment or blank line with a non-blank column 72 has continuation lines; they
                // are read and skipped here so they are not parsed as statements.
                if (line.trim().isEmpty() || line.charAt(0) == '*') {
                    // skip continuation lines of empty or comment lines
                    while (line != null) {
                        // Lines shorter than 72 characters have no column 72 and cannot continue.
                        if (line.length() < 72) {
                            break;
                        }

                        // Index 71 is column 72.
                        if (!Character.isWhitespace(line.charAt(71))) {
                            line = reader.readLine();
                            if (line != null) {
                                lineCounter++;
                            }
                        } else {
                            break;
                        }
                    }
                    continue;
                }

                // The record carries the line number of the statement's first line, which the log
                // messages use.
                record = new MfsRecord(f.getName(), lineCounter);

                // calc label
                int endeLabel = line.indexOf(" ");

                // A label exists when column 1 is not blank and the first blank lies within the
                // first nine columns, which allows labels of up to eight characters. Example:
                // "NAME1    DFLD  POS=(1,2)" gives label NAME1, operation DFLD and operand
                // POS=(1,2).
                if (endeLabel > 0 && line.length() >= endeLabel && endeLabel < 9 && !line.startsWith(" ") && !Character
                        .isWhitespace(line.charAt(0))) {
                    // there is a label
                    record.setLabel(line.substring(0, Math.min(endeLabel, line.length())).trim());
                    if (record.getLabel().isEmpty()) {
                        record.setLabel(null);
                    }
                }
                // calc operation
                beginoperation = (endeLabel > 0 ? endeLabel : 0);
                while (beginoperation < line.length() && Character.isWhitespace(line.charAt(beginoperation))) {
                    beginoperation++;
                }
                // The operation ends at the next blank after it, or at the end of the line when
                // there is none.
                endeoperation = line.substring(beginoperation).indexOf(" ");

                // operation found
                if (endeoperation >= 0) {
                    endeoperation += beginoperation;
                } else if (endeoperation <= line.length()) {
                    endeoperation = line.length();
                } else {
                    endeoperation = beginoperation;
                }
                // check the operation length
                if (endeoperation > 70) {
                    // A statement whose operation ends beyond index 70 is dropped entirely.
                    log(record, Level.WARNING, "operation too long");
                    continue;
                }
                if (line.length() >= beginoperation && line.length() >= endeoperation) {
                    if (endeoperation >= beginoperation) {
                        record.setOperation(line.substring(beginoperation, endeoperation));
                        if (record.getOperation().isEmpty()) {
                            record.setOperation(null);
                        }
                    }
                    // calc operand
                    beginoperand = endeoperation;

                    if (line.length() > endeoperation) {
                        while (beginoperand < line.length() && Character.isWhitespace(line.charAt(beginoperand))) {
                            beginoperand++;
                        }
                    }

                    // The operand first takes the rest of the line; the steps below cut it back to
                    // its real end.
                    if (line.length() >= beginoperand) {
                        record.setOperand(line.substring(beginoperand, line.length()));

                        // column 72 not blank: the operand continues on the next line
                        if (line.length() >= 72 && !Character.isWhitespace(line.charAt(71))) {

                            // the operand ends at the first blank outside a literal or before column 72
                            int kommentarZeichen = 71 - beginoperand;
                            // The search runs on the whole line from the operand start. endLiteral
                            // lets a literal that is opened but not closed on this line hide the
                            // blanks after it.
                            leerzeichen = calcNextOccurenceWithoutLiteral(record, line, " ", beginoperand, false, false,
                                    true);
                            // Counts all apostrophes on the line; an odd count means a literal
                            // crosses into the next line, so the operand is cut at the
                            // continuation column instead of at a blank.
                            anzLiterale = line.replaceAll("[^']", "").length();
                            // Example: with the operand starting at index 15 and no blank before
                            // column 72, the operand keeps 56 characters, and the continuation
                            // mark in column 72 is removed.
                            if (leerzeichen != -1 && leerzeichen < 72 && (anzLiterale % 2 == 0)) {
                                record.setOperand(line.substring(beginoperand, leerzeichen));
                            } else {
                                // Fortsetzungszeichen in Zeile 1 wird entfernt
                                record.setOperand(record.getOperand().substring(0, kommentarZeichen));
                            }
                            // Reading further lines here consumes them, so they never become
                            // statements of their own.
                            while ((line = reader.readLine()) != null) {
                                lineCounter++;

                                // the operand of a continuation line starts at column 16
                                if (line.length() < 16) {
                                    // A continuation line shorter than 16 characters ends the
                                    // statement and is itself discarded.
                                    break;
                                }
                                // Index 15 is column 16, where the continued operand starts.
                                contOperand = line.substring(15, line.length());

                                // delete whitespace at the end
                                contOperand = contOperand.replaceAll("\\s+$", "");

                                // no further continuation
                                if (contOperand.length() < 57 || contOperand.charAt(56) == ' ') {
                                    // Index 56 of contOperand is column 72; since trailing blanks
                                    // are already stripped, a shorter string means this is the
                                    // last continuation line.
                                    record.addOperand(contOperand);
                                    break;
                                } else {
                                    // startLiteral lets the line begin inside a literal opened on
                                    // the previous line.
                                    leerzeichen = calcNextOccurenceWithoutLiteral(record, contOperand, " ", 0, false,
                                            true, false);
                                    // A blank outside a literal ends this line's part; the outer
                                    // loop still reads the next line, because column 72 was
                                    // marked.
                                    if (leerzeichen != -1) {
                                        record.addOperand(contOperand.substring(0, leerzeichen));
                                    } else {
                                        // the operand continues up to column 71
                                        record.addOperand(contOperand.substring(0, 56));
                                    }
                                }
                            } // end while
                        } else {
                            // single line: the operand ends at the first blank outside a literal
                            leerzeichen = calcNextOccurenceWithoutLiteral(record, line, " ", beginoperand, false, false,
                                    false);
                            // Without a blank outside literals, the operand runs to the end of the
                            // line.
                            if (leerzeichen != -1) {
                                record.setOperand(line.substring(beginoperand, leerzeichen));
                            }
                        }

                        // operand empty?
                        if (record.getOperand().isEmpty()) {
                            // An empty operand is stored as null, which callers such as
                            // splitOperand and parseDFLD check for.
                            record.setOperand(null);
                        } else {
                            // The joined operand is cut at its first blank outside apostrophes,
                            // and the rest is taken as a comment. Example: "POS=(1,2) remark"
                            // becomes "POS=(1,2)".
                            boolean inLiteral = false;
                            // remove comment from line
                            int cutPos = -1;
                            // inLiteral flips on each apostrophe, so a blank inside 'A B' does not
                            // cut.
                            for (int i = 0; i < record.getOperand().length(); i++) {
                                switch (record.getOperand().charAt(i)) {
                                    case '\'':
                                        inLiteral = !inLiteral;
                                        break;
                                    case ' ':
                                        // found space outside of a literal
                                        if (!inLiteral) {
                                            cutPos = i;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Once a cut position is found, the loop stops; the operand is
                                // shortened only once.
                                if (cutPos >= 0) {
                                    record.setOperand(record.getOperand().substring(0, cutPos));
                                    break;
                                }
                            }

                        }
                    }
                }
                // Records are kept even when their operation is null; parseMFS skips them as
                // unknown.
                mfsRecords.add(record);
            }
        }
        return mfsRecords;
    }

    /**
     * The default logger is named after this class's package and is cached in the field.
     */
    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getPackage().getName());
        }
        return logger;
    }

    /**
     * Every message begins with the file name and the statement's first line number, so warnings
     * point back to the source.
     */
    private void log(MfsRecord record, Level level, String msg) {
        getLogger().log(level, record.getfName() + ' ' + record.getLine() + ": " + msg);
    }

    /**
     * Exceptions are always logged at WARNING, together with their stack trace.
     */
    private void log(MfsRecord record, Exception ex) {
        getLogger().log(Level.WARNING, record.getfName() + ' ' + record.getLine() + ": exeception: ", ex);
    }
}
