package de.taldania.spgtm.ims;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * Klasse wird als output puffer benützt.<br>
 * Die add Methode ist nicht synchronized, also soll nicht von
 * Asynchronen Threads geaccessed werden.
 */
public class OutText {

  /**
   * Lines are kept in insertion order; remove() and the iterator both start with the oldest line.
   * ArrayDeque rejects null, so writeln(null) throws.
   */
  private Queue<String> outMessage = new ArrayDeque<String>();

  /**
   * schreibt eine Zeile.
   * 
   * @param text Text der ausgegeben werden soll.
   */
  public void writeln(String text) {
    outMessage.add(text);
  }

  /**
   * schreibt eine leere Zeile.
   */
  public void writeln() {
    writeln("");
  }

  /**
   * loescht alle vorhandenen Ausgaben.
   */
  public void clear() {
    outMessage.clear();
  }

  /**
   * 
   * @return alle Zeilen als {@link Iterator}.
   */
  public Iterator<String> getMessage() {
    return outMessage.iterator();
  }

  /**
   * 
   * @return ob es Zeilen in der Ausgabe gibt.
   */
  public boolean isEmpty() {
    return outMessage.isEmpty();
  }

  /**
   * entfernt den ersten Eintrag aus der Ausgabe.
   * 
   * @return erster Eintrag.
   */
  public String remove() {
    // Throws NoSuchElementException when no line is left, so check isEmpty() first.
    return outMessage.remove();
  }

}
