/*
 * Converts cursor positions between format row/column coordinates, a zero-based linear buffer
 * address and the two-byte address form of a 3270 data stream, assuming 24 rows of 80 columns.
 * Instances are built only by the two static factories, which both reduce their input to that one
 * address. getRow, getColumn and to3270DataStream all derive their output from it.
 */
package de.taldania.spgtm.mfs;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Umrechnung zwischen verschiedenen Cursor Positionen<br>
 * Es wird grundsätzlich von einem 24*80 Bildschirm ausgegangen.
 */
public class CursorPosition {
  private static final byte[] CIABuffer = { 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7, (byte) 0xC8, (byte) 0xC9,
          0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, (byte) 0xd1, (byte) 0xd2, (byte) 0xd3, (byte) 0xd4, (byte) 0xd5, (byte) 0xd6, (byte) 0xd7, (byte) 0xd8,
          (byte) 0xd9, 0x5a, 0x5b, 0x5c, 0x5d, 0x5e, 0x5f, 0x60, 0x61, (byte) 0xe2, (byte) 0xe3, (byte) 0xe4, (byte) 0xe5, (byte) 0xe6, (byte) 0xe7, (byte) 0xe8,
          (byte) 0xe9, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, (byte) 0xf0, (byte) 0xf1, (byte) 0xf2, (byte) 0xf3, (byte) 0xf4, (byte) 0xf5, (byte) 0xf6, (byte) 0xf7,
          (byte) 0xf8, (byte) 0xf9, 0x7a, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f };

  private static final int ROWS = 24;
  private static final int COLS = 80;
  private int bufferAddr;

  /**
   * 
   * @param cursorPosLow eigentlich nur die untersten 6 Bits des Byte
   * @param cursorPosHight eigentlich nur die untersten 6 Bits des Byte
   */
  private static int Addr3270(int cursorPosLow, int cursorPosHight) {
    // The low six bits of the first byte form the upper half of a 12-bit address; for example,
    // bytes 0x41 and 0x42 give (1 << 6) | 2 = 66.
    return ((cursorPosLow & 0x3F) << 6) | (cursorPosHight & 0x3F);
  }

  private CursorPosition(int bufferAddr) {
    this.bufferAddr = bufferAddr;
  }

  /**
   * 
   * @param row 1..25 incl. Footer
   * @param col 1..81 incl. Dummy Column
   * @return die Cursorposition
   */
  public static CursorPosition fromFMT(int row, int col) {
    if ((row < 1) || (row > ROWS + 1)) throw new IllegalArgumentException("row " + row + " is invalid)");
    if ((col < 1) || (col > COLS + 1)) throw new IllegalArgumentException("col " + col + " is invalid)");

    // Row 2, column 1 gives 80 + 1 - 2 = 79, the last cell of row 1; row 1, column 1 gives -1,
    // which is clamped to 0.
    int pos = ((row - 1) * COLS + col - 2);
    if (pos < 0) pos = 0;
    return new CursorPosition(pos);
  }

  /**
   * 
   * @param buffer 3270 Datenstrom, aus dem die zwei Adressbytes gelesen werden
   * @return null, when the stream ends unexpectedly
   */
  public static CursorPosition from3270DataStream(ByteBuffer buffer) {
    try {
      byte cursorPosLow = buffer.get();
      byte cursorPosHigh = buffer.get();
      int pos = 0;
      // With bit 0x40 of the first byte set, the packed six-bit form is decoded; otherwise both
      // bytes are read as an unsigned big-endian 16-bit address.
      if (0 != (cursorPosLow & 0x40))
        pos = Addr3270(cursorPosLow, cursorPosHigh);
      else pos = ((cursorPosLow & 0xFF) * 256) + (cursorPosHigh & 0xFF);

      CursorPosition cPos = new CursorPosition(pos);
      int row = cPos.getRow();
      int col = cPos.getColumn();
      // Address 2000 yields row 26 and is rejected; row 25 is still accepted.
      if ((row < 1) || (row > ROWS + 1) || (col < 1) || (col > COLS + 1))
        throw new IllegalArgumentException("invalid cursor position in 3270 data stream " + cursorPosLow + '/' + cursorPosHigh);
      return cPos;
    } catch (BufferUnderflowException ex) {
      Logger.getLogger(CursorPosition.class.getName()).log(Level.WARNING, "unexpected end of stream", ex);
      return null;
    }
  }

  public void to3270DataStream(ByteBuffer buffer) {
    // The address is split into two six-bit table indices, the reverse of Addr3270; address 66
    // uses indices 1 and 2.
    buffer.put(CIABuffer[bufferAddr / 64]);
    buffer.put(CIABuffer[bufferAddr & 0x3F]);
  }

  public int getRow() {
    // Address 79 gives row 1, column 80.
    return bufferAddr / COLS + 1;
  }

  public int getColumn() {
    return bufferAddr % COLS + 1;
  }

}
