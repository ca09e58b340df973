package de.taldania.spgtm.mfs;

import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.server.terminal.TerminalSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Repräsentiert ein Feld.
 * <br>
 * Zum Kopieren bitte klone verwenden.
 */
public class DField implements Cloneable {

  /**
   * Field modified.
   */
  public static final byte MOD = 0x01;

  /**
   * Field light pen detectable and intense.
   */
  public static final byte HI = 0x08;

  /**
   * Numeric shift.
   */
  public static final byte NUM = 0x10;

  /**
   * Field protected.
   */
  public static final byte PROT = 0x20;

  /**
   * Skip field (protected, numeric).
   */
  public static final byte SKIP = PROT | NUM;

  /**
   * Field invisible.
   */
  public static final byte NODISP = 0x0C;

  /**
   * attribut reset.
   */
  public static final byte ATTR_RESET = (byte) 0x00;

  /**
   * Basic field attribute.
   */
  public static final byte ATTR_FIELD = (byte) 0xC0;

  /**
   * Extendet attribute.
   */
  public static final byte ATTR_EXT = (byte) 0x41;

  /**
   * Foreground color.
   */
  public static final byte ATTR_FORE = (byte) 0x42;

  /**
   * Background color.
   */
  public static final byte ATTR_BACK = (byte) 0x45;

  /**
   * Character modifier, like DBCS.
   */
  public static final byte ATTR_CHAR = (byte) 0x43;

  /**
   * OUTLINE
   */
  public static final byte ATTR_OUT = (byte) 0xC2;

  /**
   * Validation.
   */
  public static final byte ATTR_VAL = (byte) 0xC1;

  /**
   * Transparency.
   */
  public static final byte ATTR_TRANS = (byte) 0x46;

  // Extended Attributes

  /**
   * As given by the terminal mode.
   */
  public static final byte EXT_DEFAULT = (byte) 0x00;

  /**
   * Normal.
   */
  public static final byte EXT_NORMAL = (byte) 0xF0;

  /**
   * Blink.
   */
  public static final byte EXT_BLINK = (byte) 0xF1;

  /**
   * F2 Reverse.
   */
  public static final byte EXT_REVERSE = (byte) 0xF2;

  /**
   * Underscore.
   */
  public static final byte EXT_UNDER = (byte) 0xF4;

  /**
   * Neutral backgroundcolor.
   */
  public static final byte NEUTRAL_BACK = (byte) 0xF0;

  /**
   * Blue.
   */
  public static final byte BLUE = (byte) 0xF1;

  /**
   * F2 Red.
   */
  public static final byte RED = (byte) 0xF2;

  /**
   * Pink.
   */
  public static final byte PINK = (byte) 0xF3;

  /**
   * F4 Green.
   */
  public static final byte GREEN = (byte) 0xF4;

  /**
   * Turquoise.
   */
  public static final byte TURQUOISE = (byte) 0xF5;

  /**
   * Yellow.
   */
  public static final byte YELLOW = (byte) 0xF6;

  /**
   * F7 White.
   */
  public static final byte NEUTRAL = (byte) 0xF7;

  /**
   * Black.
   */
  public static final byte BLACK = (byte) 0xF8;

  /**
   * F9 Deep blue.
   */
  public static final byte DEEP_BLUE = (byte) 0xF9;

  /**
   * Orange.
   */
  public static final byte ORANGE = (byte) 0xFA;

  /**
   * Purple.
   */
  public static final byte PURPLE = (byte) 0xFB;

  /**
   * FC Pale green.
   */
  public static final byte PALE_GREEN = (byte) 0xFC;

  /**
   * Pale turquoise.
   */
  public static final byte PALE_TURQUOISE = (byte) 0xFD;

  /**
   * FE Grey.
   */
  public static final byte GREY = (byte) 0xFE;

  /**
   * White.
   */
  public static final byte WHITE = (byte) 0xFF;

  /**
   * The default name "ZZ" does not count as a name; hasName() is true only after setName().
   */
  private String name = "ZZ";

  // row is an integer starting with 1 (positions in Terminal)
  private int row = 1;

  // col is an integer starting with 1 (positions in Terminal)
  private int col = 1;

  private int length;

  // bit map of the field attributes
  private byte attr;

  // value contains the Field Value
  private byte[] value;

  /**
   * Extendet attribute.
   */
  private List<Byte> eattrList = new ArrayList<Byte>();

  private boolean cursorRequest = false;

  /**
   * Flag das ein Name vorhanden ist.
   */
  private boolean named = false;

  private DField() {

  }

  private DField(DField f) {
    name = f.name;
    row = f.row;
    col = f.col;
    length = f.length;
    attr = f.attr;
    // The value is copied to the declared length (cut or zero-padded), and the attribute list is
    // rebuilt, so the clone shares no arrays or lists with the original.
    if (f.value != null)
      value = Arrays.copyOf(f.value, f.length);
    eattrList = new ArrayList<Byte>(f.eattrList);
    cursorRequest = f.cursorRequest;
    named = f.named;
  }

  /**
   * erzeugt ein benanntes Datenfeld.
   * 
   * @param label Name des Feldes
   * @return neues Feld
   */
  public static DField createByLabel(String label) {
    DField df = new DField();
    df.setName(label);
    return df;
  }

  /**
   * erzeugt ein datenfeld mit literal, wirft IllegalArgumentException wenn kein Literal in Hochkommas uebergeben wurde.
   * 
   * @param literal gibt die Byte an die als Value des Feldes genommen werden soll. ACHTUNG ohne <code>H'</code> und
   *          <code>X'</code>.
   */
  public static DField createByLiteral(String literal) {
    DField df = new DField();

    // Requires quotes around at least one character. "''" is rejected, and null fails with
    // NullPointerException.
    if ((literal.length() <= 2) || (literal.charAt(0) != '\'') || (literal.charAt(literal.length() - 1) != '\''))
      throw new IllegalArgumentException("literal expected");

    String val = literal.substring(1, literal.length() - 1);

    // The length must be set before the value, because setValue cuts or pads to the current
    // length.
    df.setLength(val.length());
    df.setStringValue(val);
    df.addAttribute(DField.SKIP);
    return df;
  }

  /**
   * liefert eine Repräsentation des Objekts.
   * 
   * @return Stringrepräsentation.
   */
  @Override
  public String toString() {
    return name + ";row=" + row + ";col=" + col + ";len=" + length + ";" + ((value == null) ? "null" : CharConverter.fromTerminal(value));
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * gibt an ob das Feld einen Namen hat.
   * 
   * @return true wenn es einen Namen hat, false wenn nicht.
   */
  public boolean hasName() {
    return named;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
    named = true;
  }

  /**
   * liefert die Zeile in der sich der Anfang des Feldes befindet.<br>
   * erste Zeile hat die Nummer EINS.
   * 
   * @return the Zeile
   */
  public int getRow() {
    return row;
  }

  /**
   * setzt die Zeile.<br>
   * erste Zeile hat die Nummer EINS.
   * 
   * @param row Zeile als int.
   */
  public void setRow(int row) {
    this.row = row;
  }

  /**
   * Zeile wird inkrementiert
   * 
   * @param val Wert der hinzugefuegt wird. Wenn es 0 ist, passiert nix.
   */
  public void incRow(int val) {
    row += val;
  }

  /**
   * liefert die Spalte in der der Anfang im Feld liegt.<br>
   * erste Spalte hat die Nummer EINS.
   * 
   * @return the col
   */
  public int getColumn() {
    return col;
  }

  /**
   * setzt die Spalte.<br>
   * erste Spalte hat die Nummer EINS.
   * 
   * @param col Spaltennummer
   */
  public void setColumn(int col) {
    this.col = col;
  }

  /**
   * liefert die Laenge des Felds.
   * 
   * @return the length
   */
  public int getLength() {
    return length;
  }

  /**
   * setzt die Laenge des Feldes.
   * 
   * @param length the length to set
   */
  public void setLength(int length) {
    this.length = length;
  }

  /**
   * liefert die Attribute des DFeld.
   * 
   * @return the attr Liefert das Attributbyte zurueck
   */
  public byte getAttributes() {
    return this.attr;
  }

  /**
   * hinzufuegen von Attributen zum Feld.
   * 
   * @param attrib Attributte
   */
  public void addAttribute(byte attrib) {
    // Bits can only be added here; only the dynamic attributes in setField clear them.
    this.attr = (byte) (this.attr | attrib);
  }

  /**
   * liefert true wenn es extended Attributte gibt.
   * 
   * @return true wenn eattr
   */
  public boolean hasExtendedAttributes() { 
    return !eattrList.isEmpty();
  }

  /**
   * Liefert erweiterte Attributtype.
   * 
   * @return Liste mit erweiterten Attributen.
   */
  public byte[] getExtendedAttributes() {
    byte[] eattr = new byte[eattrList.size()];
    for (int i = 0; i < eattrList.size(); i++)
      eattr[i] = eattrList.get(i);
    return eattr;
  }

  /**
   * Fügt ein Erweitertes Attribut hinzu.
   * 
   * @param attrib Attributbyte.
   */
  public void addExtendedAttributes(byte attrib) {
    eattrList.add(attrib);
  }

  /**
   * Setzt die Farbe.
   * 
   * @param attrib Attribut.
   */
  public void setForeground(byte attrib) {
    // Each call appends another type/value pair; an earlier color is not replaced.
    this.addExtendedAttributes(ATTR_FORE);
    this.addExtendedAttributes(attrib);
  }

  /**
   * Setzt hintergrund Farbe.
   * 
   * @param attrib Attribut.
   */
  public void setBackground(byte attrib) {
    this.addExtendedAttributes(ATTR_BACK);
    this.addExtendedAttributes(attrib);
  }

  /**
   * füllt den Value mit Füllzeichen (CP 1047), sofern das Feld leer ist.
   */
  public void fill() {
    // A value holding only 0x00 or 0x40 bytes counts as empty and is overwritten as well.
    if (this.isEmpty()) {
      this.value = new byte[this.length];

      // Bit 0x10 is NUM and selects which fill byte is used.
      if ((this.attr & 0x10) > 0) {
        // NULL auf 1047
        Arrays.fill(this.value, (byte) 0xF9);
      } else {
        // DUP auf 1047
        Arrays.fill(this.value, (byte) 0xE7);
      }
    }
  }

  /**
   * Liefert ob das Feld leer ist.
   * 
   * @return true wenn das feld leer.
   */
  public boolean isEmpty() {
    // A zero-length array on a field with positive length is empty. A zero-length value on a
    // zero-length field falls through the loop and is empty too.
    if ((value == null) || ((value.length == 0) && (this.length > 0)))
      return true;

    for (int i = 0; i < value.length; i++) {
      if ((value[i] != 0) && (value[i] != 64)) {
        return false;
      }
    }
    return true; // nur Nullen oder Blanks
  }

  /**
   * clonen des Felds.
   */
  @Override
  public DField clone() {
    return new DField(this);
  }

  /**
   * setzt den Wert des Felds.<br>
   * ACHTUNG hier Terminal code table 1047
   * 
   * @param val Der zu setzende Feldwert.
   */
  public void setStringValue(String val) {
    setValue(CharConverter.toTerminal(val));
  }

  /**
   * Wandelt in den Stringwert um. ACHTUNG hier Terminal Code Table 1047.
   * 
   * @return Value als String. "null" bei null.
   */
  public String getStringValue() {
    if (value == null)
      return "null";
    return CharConverter.fromTerminal(this.value);
  }

  /**
   * Setzt das Feld. <br/>
   * ACHTUNG es wird NICHT umcodiert.
   * 
   * @param val byte Wert. Null ist leer sein.
   */
  private void setValue(byte[] val) {
    if (val == null)
      this.value = null;
    else
      setValue(val, val.length);
  }

  /**
   * Setzt das Feld, der Rest wird mit Blanks aufgefüllt. <br/>
   * ACHTUNG es wird NICHT umcodiert.
   * 
   * @param val Der zu setzende Feldwert.
   * @param count Anzahl der copy.
   */
  public void setValue(byte[] val, int count) {
    // Copies the minimum of count, val.length and the field length. For example, length 5 and a
    // 3-byte val give 3 copied bytes plus two 0x40. val must not be null here.
    int len = Math.min(Math.min(val.length, count), this.length);

    // The array is reused only when its size matches, so an array a caller got from getValue()
    // sees this write.
    if ((this.value == null) || (this.value.length != this.length))
      this.value = new byte[this.length];

    System.arraycopy(val, 0, value, 0, len);

    if (len < this.length) {
      for (int i = len; i < this.length; i++)
        value[i] = 0x40;
    }
  }

  /**
   * liefert die reinen Bytes des Feldes.
   * 
   * @return byte Array.
   */
  public byte[] getValue() {
    // Returns the internal array; changes by the caller alter this field.
    return this.value;
  }

  /**
   * Setzt das Feld in der Terminal Codetable und übernimmt ggf. die dynamischen Attribute des MFS Feldes.
   * 
   * @param mField Feldobjekt.
   * @param terminalSession Session, deren LU Name für Systemliterale verwendet wird
   */
  public void setField(MField mField, TerminalSession terminalSession) {
    if (mField.getValue() == null) {
      // A null MField value also skips the attribute and cursor handling below.
      this.setValue(null);
      return;
    }

    // SystemLiteral
    if (mField.getSystemLiteral() != null) {
      // The resolved literal is written back into mField before conversion, which changes the
      // caller's MField. An unknown literal clears this value.
      String s = this.setSystemLiteralValue(mField.getSystemLiteral(), terminalSession.getLuName());
      if (s == null) {
        this.setValue(null);
        return;
      }

      mField.setStringValue(s);
    }

    // nach 1047 wandeln und ungültige Zeichen ersetzen
    byte[] b = this.checkValidCharacters(CharConverter.toTerminal(mField.getValue()));
    // checkValidCharacters changes the converted array in place: bytes 0x01..0x3F become 0xB3, and
    // 0x00 is kept.
    this.setValue(b);

    // Attribute von MField uebernehmen wenn angegeben
    if (mField.getAttrYes()) {
      int dynAttr = mField.getAttributes();

      // Bit 0x80 says a dynamic attribute byte is present; without it only the cursor request is
      // taken over.
      if ((dynAttr & 0x80) > 0) {
        // High wins over Skip, and both suppress bit 0x02. For example, 0x8C becomes 0x88 and
        // finally maps to HI only.
        if ((dynAttr & 0x08) > 0) {
          // High
          dynAttr = dynAttr & 0xF9;
        } else if ((dynAttr & 0x04) > 0) {
          // Skip
          dynAttr = dynAttr & 0xFD;
        }

        int newAttr = 0;

        if ((dynAttr & 0x20) > 0) { // Protect
          newAttr = newAttr | PROT;
        }
        if ((dynAttr & 0x10) > 0) { // Numeric
          newAttr = newAttr | NUM;
        }
        if ((dynAttr & 0x08) > 0) { // High
          newAttr = newAttr | HI;
        }
        if ((dynAttr & 0x04) > 0) { // Skip
          newAttr = newAttr | NODISP;
          newAttr = newAttr & 0xFD;
        }
        if ((dynAttr & 0x01) > 0) { // Change
          newAttr = newAttr | MOD;
        }

        // With 0x40 set, the field attributes are replaced. Otherwise newAttr is merged in, and
        // 0x02 clears the HI/NODISP bits 0x0C.
        if ((dynAttr & 0x40) > 0) { // dFld
          this.attr = (byte) newAttr;
        } else {
          this.attr = (byte) (this.attr | newAttr);

          if ((dynAttr & 0x02) > 0) {
            this.attr = (byte) (this.attr & 0xF3);
          }
        }

      }

      // Both top bits 0xC0 must be set. Without getAttrYes() the earlier cursor request stays
      // unchanged.
      int dynCur = mField.getAttrZeroByte();
      boolean cursorRequest = evalCursorRequest(dynCur);
      setCursorRequest(cursorRequest);
    }
  }

  /**
   * Liefert ob eine Dynamischer cursoreposition gefordert ist.
   * 
   * @param cursorRequest Parameter aus dem Feldattribute des MFS-Feldes.
   */
  private boolean evalCursorRequest(int cursorRequest) {
    return (cursorRequest & 0xC0) == 0xC0;

  }

  private void setCursorRequest(boolean b) {
    cursorRequest = b;
  }

  /**
   * liefert ob eine dynamische Cursorpositionierung gefordert ist.
   * 
   * @return true wenn es eine gibt.
   */
  public boolean isCursorRequest() {
    return cursorRequest;
  }

  private byte[] checkValidCharacters(byte[] b) {
    for (int i = 0; i < b.length; i++) {
      if (((b[i] > 0) && (b[i] < 0x40)) || ((b[i] & 0xFF) > 0xFA))
        b[i] = (byte) (0xB3);
    }
    return b;
  }

  /**
   * setzt die Systemliterale.
   * 
   * @param l SystemLiterale.
   * @param luName LU Name des Terminals
   * @return Wert des Systemliterals, null wenn keiner bekannt
   */
  private String setSystemLiteralValue(MField.SystemLiteral l, String luName) {
    String s = null;
    // A new SimpleDateFormat is created per call with the default time zone and locale, so no
    // formatter instance is shared between calls.
    SimpleDateFormat sdf = null;
    switch (l) {
       case LTSEQ:
        s = "     ";
        break;
       case LTNAME:
        // A null LU name returns null here, and setField then clears the field.
        s = luName;
        break;
       case TIME:
        sdf = new SimpleDateFormat("HH:mm:ss");
        break;
       case DATE1:
        // DDD is the day of year in three digits; day 45 gives 045.
        sdf = new SimpleDateFormat("yy/DDD");
        break;
       case DATE2:
        sdf = new SimpleDateFormat("MM/dd/yy");
        break;
       case DATE3:
        sdf = new SimpleDateFormat("dd/MM/yy");
        break;
       case DATE4:
        sdf = new SimpleDateFormat("yy/MM/dd");
        break;
       case DATE1Y4:
        sdf = new SimpleDateFormat("yyyy.DDD");
        break;
       case DATE2Y4:
        sdf = new SimpleDateFormat("MM/dd/yyyy");
        break;
       case DATE3Y4:
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        break;
       case DATE4Y4:
        sdf = new SimpleDateFormat("yyyy/MM/dd");
        break;
       case LPAGENO:
        s = "    ";
        break;
       case LTMSG:
        s = "MSG WAITING Qx";
        break;
       // Unlisted literals return null, so setField clears the value.
       default:
        break;
    }
    if (sdf != null) {
      Date now = new Date();
      s = sdf.format(now);
    }
    return s;
  }
}
