/*
 * Builds a fixed start screen in the constructor: a 20-character input field with the cursor at
 * row 2, column 2, a 79-character output line at row 3 and text lines below it. The input message
 * SPGTMIN carries the IN field and the output message SPGTMOUT the OUT field; setCmdValue writes a
 * command into the input field kept in dfinput.
 */
package de.taldania.spgtm.mfs;

public class StartFormat extends Format
{
	public static final String INPUT_FIELD = "IN";
	public static final String OUTPUT_FIELD = "OUT";
	public static final String IN_MSG = "SPGTMIN";
	public static final String OUTPUT_DESC_NAME = "SPGTMOUT";

	private DField dfinput = null;

	public StartFormat()
	{
		super("SPGTM_START");

		dfinput = DField.createByLabel(INPUT_FIELD);
		dfinput.setLength(20);
		dfinput.setColumn(2);
		dfinput.setRow(2);
		dfinput.addAttribute((byte) 1);
		addField(dfinput);
		setCursor("Cursor", 2, 2);

		DField df = DField.createByLabel(OUTPUT_FIELD);
		df.setLength(79);
		df.setColumn(2);
		df.setRow(3);
		df.addAttribute((byte) 32);
		addField(df);

		// Rows 4 to 23 give 20 more lines, labelled OUT4 to OUT23.
		for (int i = 4; i < 24; i++)
		{
			df = DField.createByLabel("OUT" + i);
			df.setLength(79);
			df.setColumn(2);
			df.setRow(i);
			df.addAttribute((byte) 32);
			addTextField(df);
		}

		MSG msg = new MSG(IN_MSG, MSG.Type.input);
		MField mf = MField.createByLabel(INPUT_FIELD);
		mf.setLength(20);
		msg.addField(mf);
		addMessage(msg);

		msg = new MSG(OUTPUT_DESC_NAME, MSG.Type.output);
		mf = MField.createByLabel(OUTPUT_FIELD);
		mf.setLength(79);
		msg.addField(mf);
		addMessage(msg);
	}

	public void setCmdValue(String cmd)
	{
		this.dfinput.setStringValue(cmd);
	}
}
