package de.taldania.pd.common.exec;

public class ParserException extends RuntimeException {

    /**
     * Used to identify the serialized form of an object
     */
    private static final long serialVersionUID = 1L;

    private final String input;

    public ParserException(String input, Throwable cause) {
        // The message contains the whole input after a line break.
        super("Failed to parse:\n" + input, cause);
        this.input = input;
    }

    public String getInput() {
        return input;
    }
}
