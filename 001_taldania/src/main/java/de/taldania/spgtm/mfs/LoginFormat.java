/*
 * Builds a fixed login screen as a Format entirely in code, with no source file behind it. The
 * constructor lays out display fields, sets the cursor and adds one input message and one output
 * message, which the methods below reach by type. requestCursor marks one of the user, password or
 * new-password fields of the output message, setMessage fills its message line, and keepUserAndPwd
 * copies user and password from the input message into the output message.
 */
package de.taldania.spgtm.mfs;

/**
 * Format, das den Anmeldevorgang unterstuetzt.
 */
public class LoginFormat extends de.taldania.spgtm.mfs.Format {

    /**
     * Each *_LABEL names a display field holding fixed text; each *_FIELD name is shared by a
     * display field and the message fields of the same name.
     */
    public static final String MASK_LABEL = "MASK_LABEL";
    public static final String COMMAND_FIELD = "COMMAND";
    public static final String USER_LABEL = "USER_LABEL";
    public static final String USER_FIELD = "AAA";
    public static final String PASSWORD_LABEL = "PASSWORD_LABEL";
    public static final String PASSWORD_FIELD = "BBB";
    public static final String PASSNEW_LABEL = "PASSNEW_LABEL";
    public static final String PASSNEW_FIELD = "CCC";
    public static final String PASSRENEW_LABEL = "PASSRENEW_LABEL";
    public static final String PASSRENEW_FIELD = "DDD";
    public static final String OUTPUT_FIELD = "OUT";
    public static final String NAME = "SPGTM_LOGIN";
    public static final String INPUT_DESC_NAME = "STMLININ";
    /**
     * Label of the output message built below; FormatStore.getLoginFormat looks formats up by this
     * label.
     */
    public static final String OUTPUT_DESC_NAME = "STMLINOUT";
    public static enum LoginFormField { USER, PWD, NEW_PWD }

    /**
     * ctor (nach Muster eines MFS-Formates definiert).
     */
    public LoginFormat() {
        super(NAME);
        // Each label field gets its text through setStringValue; the padded strings match the
        // lengths set just before them.
        DField df = DField.createByLabel(MASK_LABEL);
        df.setLength(78);
        df.setStringValue("TRX Engine - Login                                    ");
        df.setColumn(2);
        df.setRow(1);
        df.addAttribute((byte) 0x20);
        addField(df);

        df = DField.createByLabel(USER_LABEL);
        df.setLength(9);
        df.setStringValue("Userid   ");
        df.setColumn(3);
        df.setRow(3);
        df.addAttribute((byte) 0x20);
        addField(df);

        df = DField.createByLabel(USER_FIELD);
        df.setLength(20);
        df.setColumn(14);
        df.setRow(3);
        df.addAttribute((byte) 1);
        addField(df);

        df = DField.createByLabel(PASSWORD_LABEL);
        df.setLength(9);
        df.setStringValue("Password ");
        df.setColumn(3);
        df.setRow(4);
        df.addAttribute((byte) 0x20);
        addField(df);

        df = DField.createByLabel(PASSWORD_FIELD);
        df.setLength(20);
        df.setColumn(14);
        df.setRow(4);
        df.addAttribute((byte) 13);
        addField(df);

        df = DField.createByLabel(PASSNEW_LABEL);
        df.setLength(13);
        df.setStringValue("New Password ");
        df.setColumn(3);
        df.setRow(6);
        df.addAttribute((byte) 0x20);
        addField(df);

        df = DField.createByLabel(PASSNEW_FIELD);
        df.setLength(20);
        df.setColumn(22);
        df.setRow(6);
        df.addAttribute((byte) 13);
        addField(df);

        df = DField.createByLabel(PASSRENEW_LABEL);
        df.setLength(17);
        df.setStringValue("Reenter Password ");
        df.setColumn(3);
        df.setRow(7);
        df.addAttribute((byte) 0x20);
        addField(df);

        df = DField.createByLabel(PASSRENEW_FIELD);
        df.setLength(20);
        df.setColumn(22);
        df.setRow(7);
        df.addAttribute((byte) 13);
        addField(df);

        // Creates OUT9 to OUT23, fifteen lines, through addTextField, so each line is in both the
        // field list and the text area; row 24 is left for the single OUT line.
        for (int i = 9; i < 24; i++) {
            df = DField.createByLabel(OUTPUT_FIELD+i);
            df.setLength(79);
            df.setColumn(2);
            df.setRow(i);
            df.addAttribute((byte) 0x20);
            addTextField(df);
        }

        df = DField.createByLabel(OUTPUT_FIELD);
        df.setLength(79);
        df.setColumn(2);
        df.setRow(24);
        df.addAttribute((byte) 0x20);
        df.addAttribute((byte) 8);
        addField(df);

        // Places the cursor at row 3, column 14, the start of the user id field; getCursorPosition
        // reports it as row 3, column 15.
        setCursor("Cursor",3,14);

        // Input / Output
        MSG msg = new MSG(INPUT_DESC_NAME, MSG.Type.input);
        // The input message starts with the 8-byte COMMAND field preset to "/LOGON", followed by
        // four 40-byte fields: user, password, new password and reentered password.
        msg.setGraphic(false);
        MField mf = MField.createByLabel(COMMAND_FIELD);
        mf.setLength(8);
        mf.setStringValue("/LOGON");
        msg.addField(mf);
        mf = MField.createByLabel(USER_FIELD);
        mf.setLength(40);
        msg.addField(mf);
        mf = MField.createByLabel(PASSWORD_FIELD);
        mf.setLength(40);
        msg.addField(mf);
        mf = MField.createByLabel(PASSNEW_FIELD);
        mf.setLength(40);
        msg.addField(mf);
        mf = MField.createByLabel(PASSRENEW_FIELD);
        mf.setLength(40);
        msg.addField(mf);
        addMessage(msg);

        // In the output message, user, password and new password have attrYes set, so
        // MField.getMessage emits two leading bytes of 0x20 followed by length minus 2 value
        // bytes. The reentry field is absent here.
        msg = new MSG(OUTPUT_DESC_NAME, MSG.Type.output);
        msg.setGraphic(false);
        mf = MField.createByLabel(COMMAND_FIELD);
        mf.setLength(8);
        mf.setStringValue("/LOGON");
        msg.addField(mf);
        mf = MField.createByLabel(USER_FIELD);
        mf.setLength(40);
        mf.setAttrYes(true);
        msg.addField(mf);
        mf = MField.createByLabel(PASSWORD_FIELD);
        mf.setLength(40);
        mf.setAttrYes(true);
        msg.addField(mf);
        mf = MField.createByLabel(PASSNEW_FIELD);
        mf.setLength(40);
        mf.setAttrYes(true);
        msg.addField(mf);
        mf = MField.createByLabel(OUTPUT_FIELD);
        mf.setLength(79);
        msg.addField(mf);
        addMessage(msg);
    }

    /**
     * Setze die Cursor-Anforderung auf das entsprechende Feld.
     * @param field Das Feld, das den Cursor erhalten soll.
     */
    public void requestCursor(LoginFormField field) {
        // Sets the zero byte of the chosen field to 0xC0 and of the other two to 0; all other
        // fields keep theirs. For example, PWD gives BBB 0xC0 and both AAA and CCC 0.
        for (MField mf: getOutputMsg().getMFields()) {
            if (mf.getLabel() == PASSWORD_FIELD) {
                mf.setAttrZeroByte((field == LoginFormField.PWD) ? (byte)0xc0 : (byte)0);
            } else if (mf.getLabel() == PASSNEW_FIELD) {
                mf.setAttrZeroByte((field == LoginFormField.NEW_PWD) ? (byte)0xc0 : (byte)0);
            } else if (mf.getLabel() == USER_FIELD) {
                mf.setAttrZeroByte((field == LoginFormField.USER) ? (byte)0xc0 : (byte)0);
            }
        }
    }

    /**
     * Setze die Meldung in die Ausgabezeile.
     * @param msg die anzuzeigende Meldung
     */
    public void setMessage(String msg) {
        // The value is cut or padded with 0x20 to the 79 bytes of OUT; a 100-character message
        // keeps only its first 79 characters.
        getOutputMsg().getMField(OUTPUT_FIELD).setStringValue(msg);
    }

    /**
     * Setze Benutzer / Passwort-Felder vom Input auf Output.
     */
    public void keepUserAndPwd() {
        MSG in = getInputMsg();
        MSG out = getOutputMsg();
        // Copies only user and password, as strings; the new-password fields of the output message
        // keep their previous content.
        out.getMField(USER_FIELD).setStringValue(in.getMField(USER_FIELD).getStringValue());
        out.getMField(PASSWORD_FIELD).setStringValue(in.getMField(PASSWORD_FIELD).getStringValue());
    }
}
