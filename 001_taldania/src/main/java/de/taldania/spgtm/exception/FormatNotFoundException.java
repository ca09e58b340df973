/*
 * Checked exception whose message quotes the missing name, optionally adding the folder level
 * searched.
 */
package de.taldania.spgtm.exception;

public class FormatNotFoundException extends Exception {
	
	public FormatNotFoundException(String mapName) {
		super('"' + mapName + "\" not found");
	}
	
	public FormatNotFoundException(String fileName, int folderLevel) {
		super('"' + fileName + "\" not found in folder level " + folderLevel);
	}
}
