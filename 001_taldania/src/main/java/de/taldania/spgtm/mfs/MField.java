package de.taldania.spgtm.mfs;

import de.taldania.spgtm.ims.CharConverter;

/**
 * Ein Feld in einem MFS-Format.
 * Enthält den Namen/Label, die Länge und den Wert eines Feldes im MFS-Format.
 */
public class MField implements Cloneable {
    /** Label / name des Feldes. */
    private String label;
    /** Feldlänge */
    private int length;
    /** Attribut-Bytes im Feld aktiv. */
    private boolean attrYes;
    /** Aktueller Wert des Feldes. */
    private byte[] value;
    /** Attribut. */
    private byte attr;
    /** Byte-Null-Wert */
    private byte attrZeroByte;
    /** Feld wird in Grossbuchstaben gewandelt. */
    private boolean uppercase;
    /** Feld ist ein Cursor-Feld. */
    private boolean cursorField;

    public enum SystemLiteral {
        LTSEQ,
        LTNAME,
        TIME,
        DATE1,
        DATE2,
        DATE3,
        DATE4,
        DATE1Y4,
        DATE2Y4,
        DATE3Y4,
        DATE4Y4,
        LPAGENO,
        LTMSG,
    }
    private SystemLiteral systemLiteral = null;
    private String initialValue = null;

    /**
     * Erzeuge eine MField Instanz aus dem Label.
     * @param label - Name des Feldes
     * @return der MField Wert
     */
    public static MField createByLabel(String label)
    {
        MField mf = new MField();
        mf.label = label;
        // Fields created from a label start with attribute 0x20; literal fields keep 0.
        mf.setAttributes((byte)0x20);
        return mf;
    }

    /**
     * Erzeuge ein MField aus dem Literal.
     * @param literal - literale Wert.
     * @return der MField
     */
    public static MField createByLiteral(String literal)
    {
        // Needs quotes around at least one character, so "'AB'" gives value "AB" with length 2.
        // "''" is rejected, and a null literal throws NullPointerException.
        if (literal.length() > 2
            && literal.charAt(0) == '\''
            && literal.charAt(literal.length()-1) == '\'')
        {
            MField mf = new MField();
            String val = literal.substring(1, literal.length()-1);
            // The length must be set before the value, because setValue cuts or pads to the
            // current length.
            mf.setLength(val.length());
            mf.setStringValue(val);
            return mf;
        }
        else
        {
            throw new IllegalArgumentException("literal expected");
        }
    }

    /** Setze neuen Feldname.
     * @param label neuen Feldname.
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Liefere den Feldnamen.
     * @return Feldnamen
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Feld ist benannt.
     * @return ja oder nein
     */
    public boolean hasLabel()
    {
        return label != null;
    }

    /** Setze die Feldlänge.
     * @param length neue Feldlänge.
     */
    public void setLength(int length)
    {
        // Zero or negative lengths are ignored. An existing value is cut or padded to the new
        // length, and a null value stays null.
        if (this.length != length && length > 0)
        {
            this.length = length;
            setValue(value, false);
        }
    }

    /**
     * Liefere die Feldlänge.
     * @return die Feldlänge.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Setze neuen Attribut.
     * @param attr "YES" fuer aktiv.
     */
    public void setAttrYes(String attr)
    {
        setAttrYes("YES".equals(attr));
    }

    /**
     * Setze neuen Attribut.
     * @param attr neuen Attributwert.
     */
    public void setAttrYes(boolean attr)
    {
        attrYes = attr;
    }

    /**
     * Liefere Attribut zurück.
     * @return ob Attibut aktiv
     */
    public boolean getAttrYes()
    {
        return attrYes;
    }

    /**
     * Liefere die Attribute.
     * @return Attributen als Byte Wert.
     */
    public byte getAttributes()
    {
        return attr;
    }


    /**
     * Setze einen neuen Attribut.
     * @param attr neuen Attribut.
     */
    public void setAttributes(byte attr)
    {
        this.attr = attr;
    }

    /**
     * Liefere das Attribut-Nullbyte.
     * @return Nullbyte
     */
    public byte getAttrZeroByte() {
        return attrZeroByte;
    }

    /**
     * Setze das Nullbyte (Cursor-Indikator).
     * @param cursorRequest Nullbyte
     */
    public void setAttrZeroByte(byte cursorRequest) {
        this.attrZeroByte = cursorRequest;
    }

    /** Liefere den Nachrichteninhalt dieses Feldes. */
    public byte[] getMessage()
    {
        byte[] v = getValue();
        byte[] msg = null;

        if (!getAttrYes())
        {
            msg = v;
        } else {
            // Two 0x20 bytes come first, then the first length-2 value bytes. For length 10 that
            // is 2 + 8 bytes, and the last two value bytes are dropped. Requires length of at
            // least 2.
            msg = new byte[length];
            System.arraycopy(v, 0, msg, 2, length-2);
            msg[0] = (byte) 0x20;
            msg[1] = (byte) 0x20;
        }
        return msg;
    }

    /**
     * Setze den Inhalt dieses Feldes aus dem uebergebenen Bildfeld.
     * @param df Das Bildfeld dessen Inhalt/Attribute dieses Feld fuellen.
     */
    public void setField(DField df) {
        if(df.getValue() == null) {
            setValue(null, false);
        } else {
            setValue(CharConverter.toTransactionMonitor(df.getValue()), uppercase);
        }
        setAttributes(df.getAttributes());
    }

    /** Setze den Feldinhalt aus dem Nachrichteninhalt.
     * @param value Neuer Inhalt.
     */
    public void setMessage(byte[] value)
    {
        if (value == null) {
            setValue(null, false);
        } else {
            byte[] v = value;
            byte[] msg = null;
            if (!getAttrYes()) {
                msg = v;
            } else {
                msg = new byte[length];
                // The reverse of getMessage: byte 0 becomes the zero byte, byte 1 the attributes,
                // and the payload starts at offset 2. The input needs at least length bytes, and
                // the last two value bytes stay 0.
                System.arraycopy(v, 2, msg, 0, length-2);
                setAttributes(value[1]);
                setAttrZeroByte(value[0]);
            }
            setValue(msg, uppercase);
        }
    }

    /**
     * Liefere den aktuellen Wert des Feldes.
     * @return Feldwert.
     */
    public byte[] getValue()
    {
        if ( value == null)
        {
            // A field with no value reads as length zero bytes.
            value = new byte[length];
        }
        return value;
    }

    /**
     * Liefere den aktuellen Wert des Feldes als String.
     * @return Feldwert entsprechend Codepage.
     */
    public String getStringValue()
    {
        return CharConverter.fromTransactionMonitor(getValue());
    }

    /**
     * Setze den aktuellen Wert des Feldes.
     * @param val Feldwert
     */
    public void setStringValue(String val)
    {
        // Only the first assigned value is kept as initialValue; Format.setKey restores it for
        // unmapped keys.
        if (initialValue == null) {
            initialValue = val;
        }

        setValue(CharConverter.toTransactionMonitor(val), uppercase);
    }

    /**
     * Setze den aktuellen Wert des Feldes.
     * @param val Feldwert.
     * @param doUpperCase Wert in Grossbuchstaben wandeln.
     */
    private void setStringValue(String val, boolean doUpperCase)
    {
        if (initialValue == null) {
            // This variant keeps the initial value in upper case.
            initialValue = val.toUpperCase();
        }
        setValue(CharConverter.toTransactionMonitor(val), doUpperCase);
    }


    private void setValue(byte[] val, boolean doUpperCase) {
        if (val == null) {
            value = null;
        } else {
            // Cuts or pads with 0x20: length 5 with "AB" stores A, B and three blanks.
            int len = Math.min(val.length,length);
            // The array is reused when the length matches, so an array obtained from getValue sees
            // later changes.
            if (value == null || value.length != length) {
                value = new byte[length];
            }
            System.arraycopy(val,0,value,0,len);
            if (len < length)
            {
                for (int i = len; i < length; i++) {
                    value[i] = 0x20;
                }
            }
            if (doUpperCase) {
                // Converts to upper case through the String form, passing false so this step does
                // not repeat.
                setStringValue(getStringValue().toUpperCase(), false);
            }
        }
    }

    /**
     * Liefere den Systemliteral, wenn vorhanden.
     * @return Systemliteral oder null.
     */
    public SystemLiteral getSystemLiteral() {
        return systemLiteral;
    }

    /**
     * Setze den SystemLiteral.
     * @param systemLiteral
     */
    public void setSystemLiteral(SystemLiteral systemLiteral) {
        this.systemLiteral = systemLiteral;
    }

    /* Liefere eine String-Darstellung des Feldes.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if( value == null)
        {
            return label + ": null";
        } else if (value.length == 0){
            return label + ": empty";
        } else {
            return label+';'+attrYes + ":len=" + length + ";'" + CharConverter.fromTransactionMonitor(getValue()) + "'";
        }
    }

    public String getImsLogString() {
        if( value == null) {
            return label+ " = null";
        } else if (value.length == 0){
            return label+ " = empty";
        } else {
            if (cursorField && value.length >= 3) {
                return String.format("%s = [%02d|%02d]", label, (int)value[0], (int)value[2]);
            } else {
                return String.format("%s = '%s'", label, CharConverter.fromTransactionMonitor(getValue()));
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Only the value bytes are copied; label and the other fields are shared.
        MField f = (MField) super.clone();
        if (f.value != null)
        {
            byte[] v = new byte[f.value.length];
            System.arraycopy(f.value, 0, v, 0, v.length);
            f.value = v;
        }
        return f;
    }

    /**
     * Setze UpperCase-Flag dieses Feldes.
     * Ein cursorField kann nie Uppercase sein (wird
     * als Position gerendert, also numerisch).
     * @param uppercase
     */
    public void setUppercase(boolean uppercase) {
        // Ignored on cursor fields, so they never convert to upper case.
        if (!cursorField) {
            this.uppercase = uppercase;
        }
    }

    /**
     * Feld wird in Grossbuchstaben gewandelt.
     * @return
     */
    public boolean isUppercase() {
        return uppercase;
    }

    public void setCursorField(boolean cursorField) {
        // Clears uppercase before the flag is set, while setUppercase still accepts it.
        setUppercase(false);
        this.cursorField = cursorField;
    }

    /**
     * Liefere den initialen Wert dieses Feldes.
     * @return der initialwert dieses Feldes
     */
    public String getInitialValue() {
        return initialValue;
    }
}
