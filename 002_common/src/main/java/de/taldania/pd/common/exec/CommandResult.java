package de.taldania.pd.common.exec;

/**
 * Contains the result of an executed command. The command execution may failed, therefore this result class helps to
 * get the output of the command respectively the exception output.
 *
 */
public class CommandResult {

    private final int returnCode;
    private final byte[] output;

    public CommandResult(int returnCode, byte[] output) {
        this.returnCode = returnCode;
        this.output = output;
    }

    /**
     * @return A string representation of the {@link #getOutputBytes()}
     */
    public String getOutput() {
        // Decodes with the platform default charset.
        return new String(getOutputBytes());
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getOutputBytes() {
        return output;
    }
}
