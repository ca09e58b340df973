package de.taldania.spgtm.mfs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** Format enthält eine Endgerätebild-Beschreibung und wird für Screen-Mapping
 * verwendet. Es ist ebenso Container für 1 oder mehr verbundene MSG-Milestones.
 */
public class Format implements Cloneable {
    /** Name des Gesamt-Formats */
    private String name;
    /** Quell-Dateiname des Formats */
    private String fileName;
    /** Zeilennummer der Cursor Position */
    private short curRow = 1;
    /** Spaltennummer der Cursor Position */
    private short curCol = 2;
    /** name des cursorfeldes */
    private String cursorField;
    /** Liste der Bildfelder DFields */
    private List<DField> fields = new ArrayList<DField>();
    /** Textfelder (Teilmenge der Bildfelder) */
    private List<DField> textArea = new ArrayList<DField>();
    /** Liste der Nachrichten MSGs */
    private List<MSG> messages = new ArrayList<MSG>();
    /** name des System-Nachricht-Feldes (kann null sein)*/
    private String sysMsg = null;
    /** name des Key-Feldes*/
    private String pfk = null;
    // key ist das OriginalValue, value der String zum Ersetzen
    private HashMap<String, String> supportedPFKeys = new HashMap<String, String>();
    /**
     * Gibt an, ob sich das Format im Demo-Modus befindet.
     */
    private boolean demoMode = false;

    /**
     * ctor.
     * @param name der Format-Name
     */
    public Format(String name) {
        // The name is never checked; a null name makes getDFieldString print "null" and getName
        // return null.
        this.name = name;
    }

    /** ctor.
     * @param name der Format-Name
     * @param fileName Quell-Dateiname des Formats
     */
    public Format(String name, String fileName) {
        this(name);
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    /** Liefere den Quell-Dateinamen des Formats.
     * @return der Quell-Dateiname des Formats
     */
    public String getFileName() {
        return fileName;
    }
    /** Setzt neuen Cursor-Wert.
     * @param label Cursor-Feld.Name
     * @param row Zeilennummer der Cursor Position
     * @param col Spaltennummer der Cursor Position
     */
    public void setCursor(String label, int row, int col) {
        cursorField = label;
        // Values outside the short range are truncated by the cast.
        curRow = (short) row;
        curCol = (short) col;
    }
    /** Setzt neuen Cursor-Wert.
    * @param cPos neue Cursor Position
    */
    public void setCursor(CursorPosition cPos) {
        // The position is stored as given, and both values are narrowed to short.
        curRow = (short) cPos.getRow();
        curCol = (short) cPos.getColumn();
        // Once a cursor field name is set, this needs an INPUT message, because getInputMsg may
        // return null and it is dereferenced.
        MField curField = getCursorField();
        if (curField != null) {
            // Row and column each go out as two bytes with a zero high byte. Only the low 8 bits
            // survive, so row 3, column 14 becomes {0, 3, 0, 14}.
            curField.setMessage(new byte[]{0, (byte) curRow, 0, (byte) curCol});
        }
    }
    /** Liefere das Cursor-Feld des INPUT-Milestones. **/
    public MField getCursorField() {
        if (cursorField == null) {
            return null;
        }
        return getInputMsg().getMField(cursorField);
    }

    public String getCursorFieldName() {
        return cursorField;
    }

    /**
     * Liefere die Cursor Position.
     */
    public CursorPosition getCursorPosition() {
        // The stored column goes to fromFMT one higher, so the default 1/2 yields fromFMT(1, 3).
        return CursorPosition.fromFMT(curRow, curCol + 1);
    }

    /** Hinzufuegen eines neuen Bildfeldes
     * @param f neues Bildfeld
    **/
    public void addField(DField f) {
        fields.add(f);
    }

    /**
     * Text fields are also added to the full field list, so lookups, fill and cloning cover them.
     */
    public void addTextField(DField f) {
        textArea.add(f);
        addField(f);
    }

    /** Sind Felder vorhanden
     * @return ja oder nein
    **/
    public boolean hasDFields() {
        return fields.size() > 0;
    }


    /** Liefert die Bildfelder
     * @return Iterator auf die Felder
    **/
    public Iterator<DField> getDFields() {
        return fields.iterator();
    }

    /** Liefert die Textfelder
     * @return Iterator auf die Felder
    **/
    public Iterator<DField> getTextArea() {
        return textArea.iterator();
    }

    /** Liefert die Bildfelder als String.
     * @return Alle Bildfelder mit Pipe getrennt
    **/
    public String getDFieldString() {
        StringBuffer sb = new StringBuffer();
        sb.append("FMT:").append(getName()).append(';');
        for (Iterator<DField> it = fields.iterator(); it.hasNext();) {
            DField cur = it.next();
            sb.append(cur);
            sb.append(" | ");
        }
        return sb.toString();
    }

    /** Liefert das Feld mit dem Namen
     * @param name Name des Feldes
     * @return Das Feld oder null
    **/
    public DField getField(String name) {
        // Returns the first field whose name matches. It returns null for a null name or no match.
        DField f = null;
        String fn = null;
        if (name == null) {
            return null;
        }
        for (Iterator<DField> it = fields.iterator(); it.hasNext();) {
            DField cur = it.next();
            fn = cur.getName();
            if (fn != null && fn.equals(name)) {
                f = cur;
                break;
            }
        }
        return f;
    }
    /** Liefert das Feld an der Position row/col.
     * @param row Zeilennummer in der gesucht werden soll
     * @param col Spaltennummer in der gesucht werden soll
     * @return Ein Feld oder null
    **/
    public DField getFieldAt(int row, int col) {
        DField f = null;
        for (Iterator<DField> it = fields.iterator(); it.hasNext();) {
            DField cur = it.next();
            // Only the exact start position matches. A position inside a field's extent returns
            // null.
            if (cur.getRow() == row && cur.getColumn() == col) {
                f = cur;
                break;
            }
        }
        return f;
    }
    public DField getFieldSysMsg() {
        // Returns null while no system message field name is set.
        return getField(sysMsg);
    }
    /** Setze das sysMessage-Feld
     * @param sysMsg name des System-Nachricht-Feldes
     */
    public void setSysMsg(String sysMsg) {
        this.sysMsg = sysMsg;
    }
    /**
     * Liefere das Feld des PFK-Schalters des INPUT-Milestones.
     */
    private MField getPFKField() {
        if (pfk == null) {
            return null;
        }
        return getInputMsg().getMField(pfk);
    }

    /** Setze den Key im PFK-Feld.
     * @param key Tastencode
    **/
    public void setKey(byte key) {
        // Without a PFK field name, or with no such field in the INPUT message, the key is
        // ignored.
        MField keyField = getPFKField();
        if (keyField != null) {
            // Masks the signed byte to 0..255 so the range checks below work for codes 0x80 and
            // up.
            int imsKey = key & 0xFF;
            if (imsKey >= 0X7A && imsKey <= 0X7C) {
                // 0x7A..0x7C map to 10..12.
                imsKey = imsKey - 0X70; // 0X7A == PF10
            } else if (imsKey >= 0XC1 && imsKey <= 0XC9) {
                // 0xC1..0xC9 map to 13..21.
                imsKey = imsKey - 0XB4; // 0xC1 == PF13
            } else if (imsKey >= 0X4A && imsKey <= 0X4C) {
                // 0x4A..0x4C map to 22..24.
                imsKey = imsKey - 0X34; // 0X4A == PF22
            } else if (imsKey < 0XF1 || imsKey > 0XF9) {
                // Any code outside all ranges restores the field's first assigned value and writes
                // no key number.
                if (keyField.getInitialValue() != null) {
                    keyField.setStringValue(keyField.getInitialValue());
                }
                return;
            } else {
                // 0xF1..0xF9 map to 1..9.
                imsKey = imsKey - 0XF0; // 0xF1 == PF1
            }

            // Always two digits, for example 0xF5 gives 5 and then "05". Keys of supportedPFKeys
            // must use this form to match.
            String keyStr = String.format("%1$02d", imsKey);
            // A key registered without a value maps to null, so the number itself is written, the
            // same as an unregistered key.
            if (supportedPFKeys.get(keyStr) != null) {
                keyField.setStringValue(supportedPFKeys.get(keyStr));
            } else {
                keyField.setStringValue(keyStr);
            }
        }
    }

    /** Setze den Namen des PFK-Feldes.
     * @param pfk PFK-Name
    **/
    public void setPfk(String pfk) {
        this.pfk = pfk;
    }

    /**
     * Unterstuetze den uebergebenen Schluessel ausschliesslich mit der Original-PF-Keynummer;
     * @param key OriginalPFKey
     */
    public void addSupportedPFKey(String key) {
        // A null value means the plain key number is written.
        supportedPFKeys.put(key, null);
    }

    /**
     * Unterstuetze den uebergebenen Schluessel mit Fremdwert value;
     * @param key OriginalPFKey
     * @param value Der Wert, wenn der Schluessel gedrueckt wurde.
     */
    public void addSupportedPFKey(String key, String value) {
        supportedPFKeys.put(key, value);
    }

    /** Clone der Instanz. Es wird ein "tiefes" Kopieren durchgeführt.
     *  Alle MSGs und alle DFields werden kopiert.
     * @return ein Klon, dessen Änderungen sich nicht auf den ursprünglichen Screen niederschlagen
     * @throws CloneNotSupportedException
    **/
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies references, so name, cursor data and the supportedPFKeys map stay
        // shared. Only messages, fields and textArea are rebuilt.
        Format f = (Format) super.clone();
        f.messages = new ArrayList<MSG>();
        for (MSG msg: messages) {
            f.messages.add((MSG) msg.clone());
        }

        f.fields = new ArrayList<DField>();
        f.textArea = new ArrayList<DField>();
        for (DField df : fields) {
            DField dfClone = df.clone();
            f.fields.add(dfClone);
            // Membership is tested on the original so the clone's textArea holds the cloned
            // instances and stays a subset of f.fields.
            if (textArea.contains(df)) {
                f.textArea.add(dfClone);
            }
        }
        return f;
    }

    /** Liefert einen Klon des Formats
    * @return Klon oder null
    **/
    public Format getClone() {
        try {
            return (Format) clone();
        } catch (CloneNotSupportedException e) {
            return null; // hier kann der Fall nie eintreten
        }
    }

    /** Hinzufügen eines neuen MSG Milestones.
     * @param msg eine neue Nachricht
    **/
    public void addMessage(MSG msg) {
        messages.add(msg);
    }

    /** Liefere den INPUT-Milestone. **/
    public MSG getInputMsg() {
        // The first INPUT message wins. Returns null if there is none.
        for (MSG msg : messages) {
            if (msg.getType() == MSG.Type.input) {
                return msg;
            }
        }
        return null;
    }

    /** Liefere den ersten OUTPUT-Milestone. **/
    public MSG getOutputMsg() {
        return getOutputMsg(null);
    }

    /**
     * Liefere den OUTPUT-Milestone mit entsprechendem Namen.
     * @param name Der Name oder null, wenn der erste OUTPUT-Milestone geliefert
     * werden soll (ohne auf den Namen zu achten).
     */
    public MSG getOutputMsg(String name) {
        for (MSG msg : messages) {
            // With a name given, every OUTPUT message checked before a match needs a non-null
            // label.
            if (msg.getType() == MSG.Type.output && (name == null || msg.getLabel().equals(name))) {
                return msg;
            }
        }
        return null;
    }

    public Iterable<MSG> messages() {
        // Exposes the live list, so callers can see later addMessage calls.
        return messages;
    }

    /** Fuelle alle Felder.
    **/
    public void fill() {
        for (DField f: fields) {
            f.fill();
        }
    }

    /**
         * @return the demoMode
         */
    public boolean isDemoMode() {
        return demoMode;
    }

    /**
         * @param demoMode the demoMode to set
         */
    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
    
}
