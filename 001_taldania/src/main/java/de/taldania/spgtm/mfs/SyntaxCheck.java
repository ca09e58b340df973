/*
 * Checks MFS description files from the command line: each file is parsed and the process exits
 * with the highest code any file produced. Codes are 0 when nothing was logged, 1 when the parser
 * logged a record, 2 without arguments, 3 for a missing, unreadable or failing file and 4 when the
 * parser returns no format. A custom formatter both prints log records and notes that one was
 * printed, which is how parser warnings are detected.
 */
package de.taldania.spgtm.mfs;

import de.taldania.spgtm.ims.CharConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SyntaxCheck
{

	private Logger logger;
	private MsgFormatter formatter;

	private static class MsgFormatter extends Formatter
	{

		/**
		 * Set by any record the console handler formats; records its level filters out leave the
		 * flag unchanged.
		 */
		private boolean used;

		@Override
		public String format(LogRecord record)
		{
			this.used = true;
			if (record.getThrown() != null)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println(record.getMessage());
				record.getThrown().printStackTrace(pw);

				return sw.toString();
			}
			return record.getMessage() + "\n";
		}

		public boolean isUsed()
		{
			return used;
		}

		public void resetUsedFlag()
		{
			this.used = false;
		}

	}

	private SyntaxCheck()
	{
		// Resetting the log manager removes all other handlers, so each record is printed once, by
		// the handler added below.
		LogManager.getLogManager().reset();
		this.logger = Logger.getLogger("mfs");
		logger.setLevel(Level.ALL);
		ConsoleHandler handler = new java.util.logging.ConsoleHandler();
		this.formatter = new MsgFormatter();
		handler.setFormatter(formatter);
		this.logger.addHandler(handler);
	}

	private int parseFile(String fName)
	{
		File f = new File(fName);
		if (!f.exists())
		{
			System.err.println(f + " does not exist");
			return 3;
		}
		if (!f.canRead())
		{
			System.err.println("can't read " + f);
			return 3;
		}
		try
		{
			CharConverter.initialize();
			Format format = MFSUtil.readMFSDescription(f, this.logger);
			if (format == null)
			{
				System.err.println("mfs parser error reading " + f);
				return 4;
			}
		}
		catch (IOException e)
		{
			System.err.println("i/o error reading " + f);
			return 3;
		}
		if (this.formatter.isUsed())
		{
			// Cleared when reported, so the next file's code reflects its own records.
			this.formatter.resetUsedFlag();
			return 1;
		}
		return 0;
	}

	public static int parseFiles(String[] fNames)
	{
		int retCode = 0;
		SyntaxCheck sCheck = new SyntaxCheck();
		for (String fName : fNames)
		{
			int curRetCode = sCheck.parseFile(fName);
			// The highest code wins; e.g. files returning 0, 1 and 3 give 3.
			if (curRetCode > retCode)
			{
				retCode = curRetCode;
			}
		}
		return retCode;
	}

	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			System.exit(parseFiles(args));
		}
		else
		{
			System.err.println("missing argument");
			System.out.println("usage: mfs_syntaxcheck <mfs file>");
			System.exit(2);
		}
	}
}
