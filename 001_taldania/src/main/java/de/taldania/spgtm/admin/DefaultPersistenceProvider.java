/*
 * Supplies the configuration reader and writer for a file whose path comes from a system property,
 * which is resolved again on every call.
 */
package de.taldania.spgtm.admin;

import de.taldania.spgtm.exception.InitializationException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class DefaultPersistenceProvider implements ConfigPersistenceProvider {

    private static final String PROPERTY_FILE_NAME = "de.taldania.gw3270.config.file";

    /**
     * A missing property is an initialisation error; there is no default path.
     */
    private String getPropertyFileName() throws InitializationException {
        String fName = System.getProperty(PROPERTY_FILE_NAME);
        if (fName == null) {
            throw new InitializationException("required property: \"" + PROPERTY_FILE_NAME + "\" not defined");
        }
        return fName;
    }

    @Override
    public Reader getReader() throws InitializationException {
        String fName = getPropertyFileName();

        try {
            // The provider keeps no reference, so the caller must close the returned reader.
            return new FileReader(fName);
        } catch (FileNotFoundException e) {
            throw new InitializationException(String.format("file %s not found", fName), e);
        }
    }

    @Override
    public Writer getWriter() throws InitializationException {
        String fName = getPropertyFileName();

        try {
            // FileWriter truncates an existing file, so writing through it replaces the whole
            // configuration.
            return new FileWriter(fName);
        } catch (IOException e) {
            throw new InitializationException(String.format("can't create file %s", fName), e);
        }
    }

}
