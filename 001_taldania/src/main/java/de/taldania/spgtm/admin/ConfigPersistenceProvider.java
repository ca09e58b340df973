/*
 * Source and sink for configuration text as character streams; failures to open them are reported
 * as InitializationException.
 */
package de.taldania.spgtm.admin;

import de.taldania.spgtm.exception.InitializationException;

import java.io.Reader;
import java.io.Writer;

public interface ConfigPersistenceProvider {
    public Reader getReader() throws InitializationException;

    public Writer getWriter() throws InitializationException;

}
