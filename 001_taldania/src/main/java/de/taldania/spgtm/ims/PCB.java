package de.taldania.spgtm.ims;

import de.taldania.spgtm.exception.ConverterException;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Datenstruktur des PCB.
 */
public class PCB {
  /**
   * Bedeutung bei der IMS Interregion Communication.
   */
  public static enum ImsReservedStatus {
    CX, PX, TX, NX
  };

  /**
   * PCB Groesse in Byte.
   */
  public static final int SIZE = 60;

  /**
   * PCB Send Groesse in Byte.
   */
  public static final int SEND_SIZE = 71;

  /**
   * PCB Offset im SendArray fuer Reserved Status.
   */
  private static final int PCB_RESERVED_OFFSET = 8;

  /**
   * PCB offset fuer Statuscode.
   */
  private static final int PCB_STATUS_OFFSET = 10;

  private static final long YEAR_FORMAT = 1000L;
  private static final long HOUR_FORMAT = 10000000000L;
  private static final long MIN_FORMAT = 100000000L;
  private static final long SEC_FORMAT = 1000000L;
  private static final long TIME_FORMAT_HOUR = 100000L;
  private static final long TIME_FORMAT_MIN = 1000L;
  private static final long TIME_FORMAT_SEC = 10L;
  private static final long TIME_FORMAT_MILLI = 100L;

  /**
   * Shared by all PCB instances. Every write() takes the next number, and after Integer.MAX_VALUE
   * the counter wraps to negative values.
   */
  private static AtomicInteger seqNoGen = new AtomicInteger();
  private static final String EIGHT_BLANKS = "        ";

  /**
   * Name des Programs auf das momentan geroutet ist.
   */
  private String programName = EIGHT_BLANKS;

  /**
   * Groesse des SPA's auf dem Client.
   */
  private short spaSize = 0;

  private boolean trace;

  /**
   * name des Terminal bzw. des session id eines Programmes.
   */
  private String terminalName = EIGHT_BLANKS;

  /**
   * Statuscode.
   */
  private String statusCode = "  ";

  /**
   * Stays -1 until write() or read() sets it.
   */
  private int seqNum = -1;

  /**
   * Name des AlternatePcb.
   */
  private String outputDescriptor = EIGHT_BLANKS;

  /**
   * Die User id.
   */
  private String userId = EIGHT_BLANKS;

  /**
   * Gruppenname.
   */
  private String groupName = EIGHT_BLANKS;

  /**
   * nur ims inter region comm.
   */
  private ImsReservedStatus imsReserved = ImsReservedStatus.TX;

  /**
   * The time fields below are taken once in the constructor, so repeated write() calls on the same
   * PCB carry the same date and time.
   */
  private GregorianCalendar cal = new GregorianCalendar();
  private int dayOfYear;
  private int year;
  private int hour;
  private int min;
  private int sec;
  private int millis;

  public PCB() {
    dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    year = cal.get(Calendar.YEAR);
    hour = cal.get(Calendar.HOUR_OF_DAY);
    min = cal.get(Calendar.MINUTE);
    sec = cal.get(Calendar.SECOND);
    millis = cal.get(Calendar.MILLISECOND);
  }

  /**
   * @return liefert den Programmnamen des Programm auf das momentan geroutet ist.
   */
  public String getProgramName() {
    return programName;
  }

  public void setProgramName(String name) {
    // No padding happens here; write() pads names shorter than 8 with zero bytes.
    if ((name == null) || (name.length() > 8)) {
      throw new IllegalArgumentException("programName.length > 8");
    }
    this.programName = name;
  }

  public void setSpaSize(short size) {
    this.spaSize = size;
  }

  public short getSpaSize() {
    return spaSize;
  }

  /**
   * setzt den Terminal Namen.
   * 
   * @param name Name des Terminals
   */
  public void setTerminalName(String name) {
    if ((name == null) || (name.length() > 8)) {
      throw new IllegalArgumentException("invalid terminal: '" + name + "'");
    }
    terminalName = name;
  }

  /**
   * liefert den Terminalnamen.
   * 
   * @return den Name des Terminals
   */
  public String getTerminalName() {
    return terminalName;
  }

  /**
   * liefert den output Descriptor.
   * 
   * @return Name des PCBs
   */
  public String getOutputDescriptor() {
    return outputDescriptor;
  }

  /**
   * setzt den Outputdescriptor.
   * 
   * @param descriptor Name des Outputdescriptors
   */
  public void setOutputDescriptor(String descriptor) {
    if (descriptor == null) {
      outputDescriptor = EIGHT_BLANKS;
    } else {
      if (descriptor.length() > 8) {
        throw new IllegalArgumentException("outputDescriptor.length > 8");
      }
      outputDescriptor = descriptor;
      // Padded with blanks to exactly 8 characters; null gives eight blanks.
      while (outputDescriptor.length() < 8) {
        outputDescriptor = outputDescriptor.concat(" ");
      }
    }
  }

  /**
   * Packt den PCB in den buffer.
   * 
   * @param buffer Bufferobjekt, wo der PCB in EBCDIC reingeschrieben wird.
   * @throws ConverterException wenn das Codepage umwandeln nicht geklappt hat.
   */
  public void write(ByteBuffer buffer) throws ConverterException {
    if (programName == null) {
      throw new IllegalStateException("programName missing");
    }

    // Send layout, 71 bytes = SEND_SIZE: SPA size 2, program 8, trace flag 1, then the 60-byte
    // PCB: terminal 8, reserved status 2 (offset 8), status code 2 (offset 10), date 4, time 4,
    // sequence number 4, output descriptor 8, user id 8, blanks 8, date 4, time 6, trailer 2. The
    // static offsets, getPcbByteArray() and read() depend on this order.
    buffer.putShort(spaSize);
    byte[] bytes = CharConverter.toTransactionMonitor(programName);
    buffer.put(bytes);
    // Padding uses zero bytes, not blanks, so the field stays 8 bytes wide.
    for (int i = bytes.length; i < 8; i++)
      buffer.put((byte) 0);
    buffer.put(trace ? (byte) 0x01 : (byte) 0x00);
    bytes = CharConverter.toTransactionMonitor(terminalName);
    buffer.put(bytes);
    for (int i = bytes.length; i < 8; i++)
      buffer.put((byte) 0);
    // A null status still writes two zero bytes, which keeps all later offsets in place.
    if (imsReserved != null)
      buffer.put(CharConverter.toTransactionMonitor(imsReserved.toString()));
    else
      buffer.putShort((short) 0);
    buffer.put(CharConverter.toTransactionMonitor(statusCode));
    // Digits yyddd followed by a 0; day 45 of a year ending in 07 gives 70450.
    buffer.put(CharConverter.longToPack((year % 100 * YEAR_FORMAT + dayOfYear) * 10, 4, false));
    // Digits hhmmsst followed by a 0, where t is tenths of a second: 13:05:09.870 gives 1305098 *
    // 10 = 13050980.
    buffer.put(CharConverter.longToPack((hour * TIME_FORMAT_HOUR + min * TIME_FORMAT_MIN + sec
        * TIME_FORMAT_SEC + millis / TIME_FORMAT_MILLI)
        * 10, 4, false));
    seqNum = seqNoGen.getAndIncrement();
    buffer.putInt(seqNum);
    if (outputDescriptor == null)
      buffer.put(CharConverter.toTransactionMonitor(EIGHT_BLANKS));
    else
      // read() keeps the descriptor trimmed; it is written 8 wide.
      buffer.put(CharConverter.toTransactionMonitor(String.format("%-8s", outputDescriptor)));
    buffer.put(CharConverter.toTransactionMonitor(userId));
    buffer.put(CharConverter.toTransactionMonitor(EIGHT_BLANKS));
    // Four-digit year followed by the day of year (yyyyddd); day 45 fills the last three digits as
    // 045.
    buffer.put(CharConverter.longToPack(year * YEAR_FORMAT + dayOfYear, 4, true));
    // hhmmss followed by milliseconds in six digits: 13:05:09.870 gives 130509000870.
    buffer.put(CharConverter.longToPack(hour * HOUR_FORMAT + min * MIN_FORMAT + sec * SEC_FORMAT
        + millis, 6, false));
    buffer.put(CharConverter.longToPack(0L, 2, true));
  }

  /**
   * liest den AlternatePCB ein.
   * 
   * @param buffer Bufferarray, aus dem der PCB in EBCDIC gelesen wird.
   * @throws ConverterException wenn kein Codepage Konvertierung geklappt hat
   * 
   */
  public void read(ByteBuffer buffer) throws ConverterException {
    // Reads exactly SIZE (60) bytes starting at the terminal name, i.e. the write() layout without
    // its first 11 bytes. Date, time and trailer are skipped, and the 8 bytes after the user id
    // become the group name.
    byte[] twoBytes = new byte[2];
    byte[] eightBytes = new byte[8];
    buffer.get(eightBytes);
    this.terminalName = CharConverter.fromTransactionMonitor(eightBytes);
    buffer.get(twoBytes);

    try {
      // A reserved value that matches no constant name becomes NX instead of failing.
      this.imsReserved = ImsReservedStatus.valueOf(CharConverter.fromTransactionMonitor(twoBytes));
    } catch (IllegalArgumentException e) {
      this.imsReserved = ImsReservedStatus.NX;
    }
    buffer.get(twoBytes);
    this.statusCode = CharConverter.fromTransactionMonitor(twoBytes);
    buffer.position(buffer.position() + 8);
    this.seqNum = buffer.getInt();
    buffer.get(eightBytes);
    this.outputDescriptor = CharConverter.fromTransactionMonitor(eightBytes).trim();
    buffer.get(eightBytes);
    this.userId = CharConverter.fromTransactionMonitor(eightBytes);
    buffer.get(eightBytes);
    this.groupName = CharConverter.fromTransactionMonitor(eightBytes);
    buffer.position(buffer.position() + 12);
  }

  @Override
  public String toString() {
    String result = "PCB=";
    result += "SPA:" + spaSize + ";Program:" + programName + ";Terminal:" + terminalName + ";Res:"
        + imsReserved + ";Userid:" + userId + ";Group:" + groupName;
    result += String.format(";date:%4d.%03d;time:%02d:%02d:%02d.%06d;", year, dayOfYear, hour,
        min, sec, millis);
    return result;
  }

  /**
   * liefert die user id.
   * 
   * @return the userId
   */
  public String getUserId() {
    return userId;
  }

  /**
   * setzt die user id, auf 8 Zeichen gekuerzt bzw. mit Blanks aufgefuellt.
   * 
   * @param userId the userId to set
   */
  public void setUserId(String userId) {
    if (userId != null) {
      int l = userId.length();
      // Longer ids are cut to 8 and shorter ones padded with blanks, so write() always emits 8
      // characters.
      if (l > 8) this.userId = userId.substring(0, 8);
      else if (l < 8) this.userId = userId + EIGHT_BLANKS.substring(0, 8 - l);
      else this.userId = userId;
    } else this.userId = EIGHT_BLANKS;
  }

  /**
   * @return the seqNum
   */
  public int getSequenceNumber() {
    return seqNum;
  }

  /**
   * @return the imsReserved
   */
  public ImsReservedStatus getImsReserved() {
    return imsReserved;
  }

  /**
   * @param imsReservedStatus the imsReserved to set
   */
  public void setImsReserved(ImsReservedStatus imsReservedStatus) {
    this.imsReserved = imsReservedStatus;
  }

  /**
   * liefert ein byte array fuer den PCB.
   * 
   * @return byte Array des PCB
   * @throws ConverterException wenn kein Codepage Konvertierung geklappt hat
   */
  public byte[] getPcbByteArray() throws ConverterException {
    byte[] pcb = new byte[SIZE];
    ByteBuffer pcbByteBuffer = ByteBuffer.allocate(SEND_SIZE);
    write(pcbByteBuffer);
    // Skips SPA size (2), program name (8) and trace flag (1), so the array starts at the terminal
    // name.
    pcbByteBuffer.position(11);
    pcbByteBuffer.get(pcb);
    return pcb;
  }

  public void setTrace(boolean trace) {
    this.trace = trace;
  }

  public boolean getTrace() {
    return trace;
  }

  /**
   * Setzt im PCB Bytearray die Bytes 11 und 12 auf Blank (32).
   * 
   * @param pcb Bytearray des PCB
   * @return Bytearray des PCB mit den (1)Bytes 11/12 = 32 (Space)
   */
  public static byte[] clearStatusInPcb(byte[] pcb) {
    pcb[PCB_STATUS_OFFSET] = 32;
    pcb[PCB_STATUS_OFFSET + 1] = 32;
    return pcb;
  }

  /**
   * Setzt im PCB Bytearray die Bytes 11 und 12 nach der uebergebenen Status String.
   * 
   * @param pcb Bytearray des PCB
   * @param status String mit den 2 Bytes Status die in das PCb Array geschrieben werden
   * @return Bytearray des PCB mit den (1)Bytes 11/12 = status.charAt(0), status.charAt(1)
   */
  public static byte[] setStatusInPcb(byte[] pcb, String status) {
    // status needs at least two characters. Its bytes come from the platform default charset, not
    // from CharConverter.
    pcb[PCB_STATUS_OFFSET] = status.getBytes()[0];
    pcb[PCB_STATUS_OFFSET + 1] = status.getBytes()[1];
    return pcb;
  }

  /**
   * Setzt im PCB Bytearray die Bytes 9 und 10 nach der uebergebenen ReservedInfo.
   * 
   * @param pcb Bytearray des PCB
   * @param reservedStatus Reserved Status, der geschrieben wird
   * @return Bytearray des PCB mit den (1)Bytes 9/10 = Reserved Status
   */
  public static byte[] setReservedInfoInPcb(byte[] pcb, ImsReservedStatus reservedStatus) {
    String reservedInfo = reservedStatus.toString();
    // The enum name is encoded with the platform default charset.
    pcb[PCB_RESERVED_OFFSET] = reservedInfo.getBytes()[0];
    pcb[PCB_RESERVED_OFFSET + 1] = reservedInfo.getBytes()[1];
    return pcb;
  }

  /**
   * liefert den Reserved Info Status aus dem PCB Bytearray.
   * 
   * @param pcb Bytearray des PCB
   * @return Reserved Status, NX wenn unbekannt
   */
  public static ImsReservedStatus getReservedInfoFromPcb(byte[] pcb) {
    byte[] reserved = new byte[2];
    reserved[0] = pcb[PCB_RESERVED_OFFSET];
    reserved[1] = pcb[PCB_RESERVED_OFFSET + 1];
    ImsReservedStatus reservedStatus;
    try {
      // Decoded with the platform default charset; unknown values give NX, as in read().
      reservedStatus = ImsReservedStatus.valueOf(new String(reserved));
    } catch (IllegalArgumentException e) {
      reservedStatus = ImsReservedStatus.NX;
    }
    return reservedStatus;
  }
}
