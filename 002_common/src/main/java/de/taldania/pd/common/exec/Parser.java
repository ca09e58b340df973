package de.taldania.pd.common.exec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All parser implementations must implement this generic parser interface.
 */
public abstract class Parser<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Parser.class);

    /**
     * Factor between neighbouring binary units, e.g. 2048 bytes are 2 KiB.
     */
    public static final int BINARY_UNIT_CONVERSION_RATIO = 1024;

    /**
     * Matches both "\n" and "\r\n" line endings.
     */
    public static final String NEW_LINE_REGEX = "\\r?\\n";
    public static final String WHITESPACE_REGEX = "\\s+";
    public static final String COMMA_REGEX = ",";

    /**
     * Implementation specific parsing
     *
     * @throws IllegalArgumentException
     *             parsing failed due to wrong or unexpected the input
     */
    protected abstract T parseInternal(String input);

    /**
     * Parses input into target object.
     *
     * @throws ParserException
     *             parsing failed due to the input
     */
    public T parse(String input) {
        // The full input is logged at trace level.
        LOGGER.trace("String to parse: {}", input);
        // Any exception, including unchecked ones, is wrapped in ParserException with the input,
        // so callers catch one type.
        try {
            return parseInternal(input);
        } catch (Exception e) {
            throw new ParserException(input, e);
        }
    }
}
