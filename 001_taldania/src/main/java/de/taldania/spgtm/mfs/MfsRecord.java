package de.taldania.spgtm.mfs;

/**
 * One MFS statement, with its continuation lines, as read from a source file.
 */
class MfsRecord {

    private final String fName;
    private final int line;
    private String label;
    private String operation;
    private String operand;

    MfsRecord(String fileName, int line) {
        this.fName = fileName;
        this.line = line;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    String getOperation() {
        return operation;
    }

    void setOperation(String operation) {
        this.operation = operation;
    }

    String getOperand() {
        return operand;
    }

    void setOperand(String operand) {
        this.operand = operand;
    }

    /**
     * Appends the text of a continuation line.
     */
    void addOperand(String continuation) {
        operand = operand == null ? continuation : operand + continuation;
    }

    String getfName() {
        return fName;
    }

    int getLine() {
        return line;
    }
}
