/*
 * Handles each input message from one terminal session, either as a built-in slash command or as a
 * transaction code that is looked up in the stage table and passed to the dispatcher.
 * processTerminalMessage checks group authorization, remembers the last command, then branches to
 * processIMSCommand or builds a MsgFromTerminal. Command handlers write report lines into the
 * shared OutText buffer and then call showHomeMask or showLoginMask, which drain that buffer into
 * the current mask's text area and send the output message. Login state lives in the session's
 * user, which handleLogin and logoff set and clear through the SecurityController.
 */
package de.taldania.spgtm.ims;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.db.MPSCount;
import de.taldania.spgtm.db.ServerTable;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.db.StageTableEntry;
import de.taldania.spgtm.exception.FormatNotFoundException;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.mfs.DField;
import de.taldania.spgtm.mfs.FormatStore;
import de.taldania.spgtm.mfs.LoginFormat;
import de.taldania.spgtm.mfs.MField;
import de.taldania.spgtm.mfs.MSG;
import de.taldania.spgtm.monitoring.StatFormattingUtil;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.security.LogonResult;
import de.taldania.spgtm.security.PwdChngFailedException;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.security.TrxSecurityException;
import de.taldania.spgtm.server.TMServer;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MpsSendException;
import de.taldania.spgtm.server.mps.MsgFromTerminal;
import de.taldania.spgtm.server.terminal.TerminalSendException;
import de.taldania.spgtm.server.terminal.TerminalSession;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMSHandler {
	
	/**
	 * Source of the user, LU name, IP address and current mask; every screen is sent through it.
	 */
	private TerminalSession terminalSession = null;
	
	/**
	 * Line buffer shared by all report writers; lines stay here until writeOutText moves them into
	 * a mask's text area.
	 */
	private OutText out = new OutText();
	/**
	 * True until the first transaction message is dispatched, so only that message carries the
	 * delete-SPA flag.
	 */
	private boolean first = true;
	/**
	 * Last command entered other than the logon/logoff forms; showHomeMask puts it back into the
	 * input field when asked to repeat it.
	 */
	private String lastCmd = null;
	private Logger logger;
	
	/**
	 * Set by /TRACE ON or OFF and handed to every MsgFromTerminal created afterwards.
	 */
	private boolean traceFlag;
	
	
	public IMSHandler(TerminalSession terminalSession) {
		this.terminalSession = terminalSession;
		
	}

	
	/**
	 * An empty first field shows the home mask, with the last command prefilled only if the
	 * message label is SPGTMIN. Otherwise the text is either a slash command or a transaction code
	 * of at most eight characters.
	 */
	public void processTerminalMessage(MSG msg) throws TerminalSendException, IMSException, MpsSendException, TrxSecurityException{
		
		getLogger().log(Level.FINE, "process MPS-Message ");
		
		String trx = msg.getContentOfFirstField().trim();
		
		if(trx == null || "".equals(trx)) {
			// Empty Transaction -> Show Home Screen
			showHomeMask("",  "SPGTMIN".equals(msg.getLabel()));
		}
		else {
			// Logon and logoff forms skip the group check so a user with no session user can still
			// sign on or off; any other text, slash commands included, must pass checkGroup.
			if(!("/LOGON".equalsIgnoreCase(trx) || "/SIGN ON"
					.equalsIgnoreCase(trx)
					|| "/SIGN OFF".equalsIgnoreCase(trx)
					|| "/RCL".equalsIgnoreCase(trx)
					|| "/LOGOFF".equalsIgnoreCase(trx))) {
				if (!SecurityController.getInstance().checkGroup(
						terminalSession.getUser(), trx)) {
					throw new IMSException("The user "
							+ terminalSession.getUser()
							+ " isn't authorized to execute " + trx + ".");
				}
			}

			// The same logon/logoff forms are kept out of lastCmd, so repeating a command never
			// repeats a sign-on.
			if (!("/LOGON".equalsIgnoreCase(trx)
					|| "/SIGN ON".equalsIgnoreCase(trx)
					|| "/SIGN OFF".equalsIgnoreCase(trx)
					|| "/RCL".equalsIgnoreCase(trx) || "/LOGOFF"
						.equalsIgnoreCase(trx))) {
				lastCmd = trx;
			}
			if(trx.startsWith("/")) {
				// IMS Command
				processIMSCommand(trx, msg);
			}
			else {
				// Codes are cut to eight characters before lookup, e.g. "ABCDEFGHIJ" is looked up
				// as "ABCDEFGH".
				if(trx.length() > 8) {
					trx = trx.substring(0, 8).trim();
				}
				String programName = StageTable.getInstance().getProgramName(trx);
				
				getLogger().log(Level.FINE, "call program " + programName);
				
				if(programName ==  null) {
					throw new IMSException("unknown destination: " + trx);
				}
				
				// A SPGTMIN message is replaced by a new SPGTM0 input message holding only an
				// eight-character TRX field with the code.
				if(msg.getLabel().equals("SPGTMIN")) {
					msg = new MSG("SPGTM0", MSG.Type.input);
					MField mf = MField.createByLabel("TRX");
					mf.setLength(8);
					mf.setStringValue(trx);
					msg.addField(mf);
				}
				MsgFromTerminal msgFromTerm = new MsgFromTerminal(terminalSession, trx, msg, traceFlag);
				
				// Only the first dispatched message from this handler gets the delete-SPA flag.
				if(first) {
					msgFromTerm.setDeleteSpaFlag();
					first = false;
				}
				
				Dispatcher.getInstance().dispatchMessage(msgFromTerm);
			}
		}
	}
	
	private void processIMSCommand(String commandline, MSG msg) throws IMSException, TerminalSendException, MpsSendException, TrxSecurityException {
		getLogger().log(Level.FINE, "process IMS-Command: " + commandline);
		
		// Splits on single spaces into a queue, e.g. "/DIS TRAN ALL" gives command "/DIS" and args
		// [TRAN, ALL]; each handler removes its own arguments from the front.
		Queue<String> args = new ArrayDeque<String>(Arrays.asList(commandline.split(" ")));
		String command = args.remove();
		// A trailing point is dropped, so "/FOR." is matched as "/FOR".
		if (command.endsWith(".")) // e.g. removing trailing point at /FOR
			command = command.substring(0, command.length() - 1);
			
		if("/LOGON".equals(command.toUpperCase())) {
			handleLogin(msg);
		}
		else if("/LOGOFF".equals(command.toUpperCase()) || "/RCL".equals(command.toUpperCase())) {
			logoff();
		}
		else if("/SIGN".equals(command.toUpperCase())) {
			handleSign(args, msg);
		}
		else if ("/FOR".equals(command.toUpperCase())) {
			showFormat(args);
		}
		else if ("/FORMAT".equals(command.toUpperCase())) {
			showFormat(args);
		}
		else if("/SESS".equals(command.toUpperCase())) {
			showStartMask();
		}
		else if("/DIS".equals(command.toUpperCase()) || "/DISPLAY".equals(command.toUpperCase())){
			displayCommand(args);
		}
		else if ("/KILL".equals(command.toUpperCase())) {
			kill(args);
		}
		else if ("/TRACE".equals(command.toUpperCase())) {
			trace(args);
		}
		else if ("/?".equals(command.toUpperCase()) || "/USAGE".equals(command.toUpperCase())) {
			printUsage();
			showHomeMask("***", false);
		}
		else {
			throw new IMSException("unsupported IMS Command: " + command);
		}
		
	}
	
	
	/**
	 * Asks the server to end the session with the given LU name, recording the current user, then
	 * reports it on the home mask.
	 */
	private void kill(Queue<String> args) throws IMSException, TerminalSendException {
		if(args.isEmpty()) {
			throw new IMSException("missing argument for /KILL Command");
		}
		
		String luName = args.remove().trim();
		
		TMServer.getInstance().killTerminalSession(luName, terminalSession.getUser());
		
		out.writeln(luName + " killed");
		out.writeln("by: " + terminalSession.getUser());
		showHomeMask("***", false);
	}
	
	/**
	 * Only ON or OFF (any case) are accepted; the new state is shown in the home mask message.
	 */
	private void trace(Queue<String> args) throws IMSException, TerminalSendException {
		if(args.isEmpty()) {
			throw new IMSException("missing argument for /TRACE Command");
		}
		
		String onFoff = args.remove().trim().toUpperCase();
		
		if("ON".equals(onFoff)) {
			traceFlag = true;
		}
		else if("OFF".equals(onFoff)) {
			traceFlag = false;
		}
		else {
			throw new IMSException("wrong argument");
		}
		showHomeMask(String.format("TRACE IS %s",(traceFlag ? "ON" : "OFF")), false);
	}
	
	
	/**
	 * Only the first argument is read; "/SIGN ON" logs in from the message fields and "/SIGN OFF"
	 * logs off.
	 */
	private void handleSign(Queue<String> args, MSG msg) throws IMSException, TerminalSendException, MpsSendException, TrxSecurityException {
		
		
		if(args.isEmpty()) {
			throw new IMSException("missing argument for /SIGN Command");
		}
		
		String arg1 = args.remove();
		
		if("ON".equals(arg1.toUpperCase())) {
			// SIGN ON
			handleLogin(msg);
		}
		else if("OFF".equals(arg1.toUpperCase())) {
			// SIGN OFF
			logoff();
		}
		else {
			throw new IMSException("unsupported argument for /SIGN Command: " + arg1);
		}
	}
	
	
	/**
	 * Any user already on this session is logged off first, so a failed login leaves the session
	 * without a user.
	 */
	private void handleLogin(MSG msg) throws TerminalSendException, IMSException, MpsSendException, TrxSecurityException {
		
		getLogger().log(Level.FINEST, "MSG: " + msg);
		
		
		final String user = terminalSession.getUser();
		String loginmsg = "";
		if(user != null) {
			SecurityController.getInstance().logoff(user);
			terminalSession.setUser(null);
		}
		
		// Fields 1 to 4 hold user, password, new password and repeated new password; each is
		// trimmed when present.
		String usr = msg.getContent(1);
		if(usr != null) {
			usr = usr.trim();
		}
		String pwd = msg.getContent(2);
		if(pwd != null) {
			pwd = pwd.trim();
		}
		String newpwd = msg.getContent(3);
		if (newpwd != null) {
			newpwd = newpwd.trim();
		}
		String repwd = msg.getContent(4);
		if (repwd != null) {
			repwd = repwd.trim();
		}
		
		getLogger().log(Level.FINE, "login user " + usr);
		
		try {
			// With a new password given, the user logs in with the old one, changes it, and is
			// always logged off again; the normal login below then uses the new password.
			if (newpwd != null && !"".equals(newpwd)) {
					SecurityController.getInstance().login(usr, pwd);
					try {
						SecurityController.getInstance().chngPassword(usr, pwd, newpwd, repwd);
					} finally {
						// also when the change fails
						SecurityController.getInstance().logoff(usr);
					}
					pwd = newpwd;

					loginmsg = "Password successfully changed.";
			}

			// A CHG_PWD result leaves the session user unset and sends the login mask with the
			// cursor on the new-password field.
			if (SecurityController.getInstance().login(usr, pwd) == LogonResult.CHG_PWD) {
				showLoginMask("please change password", LoginFormat.LoginFormField.NEW_PWD);
			} else {
				terminalSession.setUser(usr);

				getLogger().log(Level.FINE, "authentication successful for user '" + usr + "' ");

				// A configured start transaction is entered as if typed, otherwise the start mask
				// is shown with any password-change message.
				String startTrx = ConfigurationHandler.getInstance()
						.getStartTrx();
				if (startTrx != null && !"".equals(startTrx)) {
					switchTrx(startTrx);
				} else {
					showStartMask(loginmsg);
				}
			}
		}
		catch(PwdChngFailedException e) {
			
			getLogger().log(Level.WARNING, "pwd change failed for user '" + usr + "' ", e);
			// A failed password change puts the cursor on the new-password field; other denied
			// logins put it on the password field.
			showLoginMask(e.getMessage(), LoginFormat.LoginFormField.NEW_PWD);
		}
		catch (TrxSecurityException e) {
			// login denied
			
			getLogger().log(Level.WARNING, "authentication failed for user '" + usr + "' ", e);
			showLoginMask(e.getMessage(), LoginFormat.LoginFormField.PWD);
		}
	}
	
	
	/**
	 * The login format is loaded only when the current mask is not already one, so an existing
	 * mask keeps its state. If the format is missing, the session is closed and nothing is sent.
	 */
	public void showLoginMask(String msg, LoginFormat.LoginFormField field) throws TerminalSendException {
		if (!(terminalSession.getCurrentMask() instanceof LoginFormat)) {
			try {
				FormatStore store = ConfigurationHandler.getInstance().getFormatStore();
				terminalSession.setCurrentMask(store.getLoginFormat());
			} catch (FormatNotFoundException e) {
				getLogger().log(Level.SEVERE, " login FMT not found.",e);
				terminalSession.close();
				return;
			}			
		}
		LoginFormat lf = (LoginFormat) terminalSession.getCurrentMask();
		
		lf.requestCursor(field);
		lf.setMessage(msg);
		lf.keepUserAndPwd();
		// The buffer is cleared first, so earlier report lines never appear on the login screen.
		out.clear();
		out.writeln("Date " + ConfigurationHandler.getInstance().getDateString() + "   Time " + ConfigurationHandler.getInstance().getTimeString());
		out.writeln();
		out.writeln("Luname: " + getLuName());
	    out.writeln("Login at " + ConfigurationHandler.getInstance().getTmServerName() + " on " + ConfigurationHandler.getInstance().getHostname() + "  from " + terminalSession.getIpAddress());
	    
	    // The version comes from the package manifest and is null when the manifest has none, in
	    // which case the line is omitted.
	    String version = TMServer.class.getPackage().getImplementationVersion();
	    if(version != null){
	    	out.writeln("Version: " + version);
	    }
	    
	    writeOutText();
	    
		terminalSession.sendMsgToTerminal(lf.getOutputMsg());
	}
	
	/**
	 * Copies buffered lines into the text-area fields until either runs out; returns true only
	 * when the whole buffer fit. Unwritten lines stay in the buffer for the next screen.
	 */
	private boolean writeOutText() {
		
		Iterator<DField> textArea = terminalSession.getCurrentMask().getTextArea();
		DField line = null;
		while(!out.isEmpty() && textArea.hasNext()) {
			line = textArea.next();
			String s = out.remove();
			line.setStringValue(s);
		}
		return out.isEmpty();
		
	}
	
	public void showStartMask() throws TerminalSendException {
		showStartMask("");
	}
	
	/**
	 * Session status lines are only buffered here and reach the terminal through showHomeMask.
	 */
	public void showStartMask(String msg) throws TerminalSendException {
		
		out.writeln("Session status for " + ConfigurationHandler.getInstance().getTmServerName() + " on " + ConfigurationHandler.getInstance().getHostname());
		out.writeln("Date " + ConfigurationHandler.getInstance().getDateString() + "   Time " + ConfigurationHandler.getInstance().getTimeString());
		out.writeln();
		out.writeln("User:    " + terminalSession.getUser());
		out.writeln("Luname:  " + getLuName());
		out.writeln("Ipaddr:  " + terminalSession.getIpAddress());
		
		showHomeMask(msg, false);
	}
	
	/**
	 * Without a logged-in user the login mask is shown with the cursor on the user field;
	 * otherwise the home mask.
	 */
	public void clearScreen() throws TerminalSendException {
		if(terminalSession.getUser() == null){
			showLoginMask("", LoginFormat.LoginFormField.USER);
		}
		else {
			showHomeMask("", false);
		}
	}
	
	
	/**
	 * The start format is reloaded on every call; if it is missing, the session is closed and
	 * nothing is sent.
	 */
	public void showHomeMask(String msg, boolean rptCmd) throws TerminalSendException {
		
		try {
			FormatStore store = ConfigurationHandler.getInstance().getFormatStore();
			terminalSession.setCurrentMask(store.getStartFormat());
		} catch (FormatNotFoundException e) {
			getLogger().log(Level.SEVERE, " start FMT not found.",e);
			terminalSession.close();
			return;
		}
		
		
		
		
		boolean isEmpty = writeOutText();
		
		MSG outMsg = terminalSession.getCurrentMask().getOutputMsg("SPGTMOUT");
		// A buffer that did not fit prefixes "***", so after /DIS with too many lines the message
		// field reads "******".
		outMsg.getMField("OUT").setStringValue((!isEmpty ? "***" : "") + msg);
		
		// The last command goes into a 20-long IN field only when rptCmd is true and a command was
		// recorded.
		if(lastCmd != null && rptCmd) {
			MField input = MField.createByLabel("IN");
			input.setLength(20);
			input.setStringValue(lastCmd);
			outMsg.addField(input);
		}
		
		terminalSession.sendMsgToTerminal(outMsg);
		
	}
	

	/**
	 * Sends only the shutdown text; buffered report lines are not written.
	 */
	public void showShutDownNotification() throws TerminalSendException {
		
		try {
			FormatStore store = ConfigurationHandler.getInstance().getFormatStore();
			terminalSession.setCurrentMask(store.getStartFormat());
		} catch (FormatNotFoundException e) {
			getLogger().log(Level.SEVERE, " start FMT not found.",e);
			terminalSession.close();
			return;
		}
		
		MSG outMsg = terminalSession.getCurrentMask().getOutputMsg("SPGTMOUT");
		outMsg.getMField("OUT").setStringValue("system shutdown in progress...");
		terminalSession.sendMsgToTerminal(outMsg);
		
	}
	
	
	
	/**
	 * Only clears the user in the security controller and the session; no mask is sent here.
	 */
	private void logoff() throws TerminalSendException {
		String user = terminalSession.getUser();
		if(user != null) {
			SecurityController.getInstance().logoff(user);
			terminalSession.setUser(null);
		}
	}
	
	
	/**
	 * Takes a format name and an optional DEMO flag, finds the format whose output message matches
	 * the name, and passes its output message label with an empty buffer to processMpsAnswer.
	 */
	private void showFormat(Queue<String> args) throws TerminalSendException, IMSException {
		
		if (args.isEmpty()) {
			throw new IMSException("missing argument for /FORMAT Command");
		}

		String form = args.remove().toUpperCase();

		boolean demo = false;
		if(!args.isEmpty()){
			String data = args.remove().toUpperCase();
			if(data.equals("DEMO")){
				demo = true;
			}
		}
		
		ByteBuffer buf = ByteBuffer.allocate(4096);
		buf.clear();
		
		try {
			terminalSession.processMpsAnswer("TODO77",
					ConfigurationHandler.getInstance().getFormatStore()
						.getFormatByOutputMsg(form).getOutputMsg().getLabel(),
					buf, demo, 3003);
		} catch (FormatNotFoundException e) {
			// An unknown format name is reported as a failed /FORMAT command.
			throw new IMSException("/FORMAT failed", e);
		}

	}
	
	
	/**
	 * Each subcommand fills the buffer and then shows the home mask with "***"; unknown
	 * subcommands raise an IMSException.
	 */
	private void displayCommand(Queue<String> args) throws IMSException, TerminalSendException {
		if(args.isEmpty()) {
			throw new IMSException("missing argument for /DIS Command");
		}
		
		String arg1 = args.remove();
		if("STAT".equals(arg1.toUpperCase())) {
			writeStatus();
			showHomeMask("***", false);
		}
		else if("TRAN".equals(arg1.toUpperCase())) {
			writeTransaction(args);
			showHomeMask("***", false);
		}
		else if("SESS".equals(arg1.toUpperCase()) || "USER".equals(arg1.toUpperCase())){
			writeSession(args);
			showHomeMask("***", false);
		}
		else if("FMT".equals(arg1.toUpperCase()) || "FOR".equals(arg1.toUpperCase())){
			writeFormats(args);
			showHomeMask("***", false);
		}
		else if ("CONV".equals(arg1.toUpperCase())) {
			writeConversation(args);
			showHomeMask("***", false);
		}
		else if ("MPS".equals(arg1.toUpperCase())) {
			writeMPS(args);
			showHomeMask("***", false);
		}
		else {
			throw new IMSException("unsupported argument for /DIS Command: " + arg1);
		}
	}
	
	
	private void writeStatus() {
		
		ConfigurationHandler ch = ConfigurationHandler.getInstance();
		WorkloadMonitor wm = WorkloadMonitor.getInstance();
		
		out.writeln(ch.getTmServerName());
		out.writeln("Date " + ch.getDateString() + "  Time " + ch.getTimeString());
		out.writeln();
		out.writeln("SessCount:     " + wm.getSessionCount() + "  (max: " + wm.getMaxSessionCount() + ")");
		out.writeln("ActTrxCount:   " + wm.getActiveTransactionCount() + "  (max: " + wm.getMaxActiveTransactionCount() + ")");
		
		out.writeln("WaitTrxCount:  " + wm.getWaitingTrxCount());
		out.writeln("MPSCount:      " + wm.getMPSCount());
		
		out.writeln();
		out.writeln("TRX-Stats - hour: " + wm.getTrxCountCurrentHour() + ", day: " + wm.getTrxCountCurrentDay() + ", all: " + wm.getTrxCount());
		out.writeln();
		// Three load averages from getAvgLoad(0), (1) and (2), each with two decimals, e.g. "0.50;
		// 0.42; 0.38".
		out.writeln(wm.getUptime() + ",  load avg " + String.format("%.2f; %.2f; %.2f", wm.getAvgLoad(0), wm.getAvgLoad(1), wm.getAvgLoad(2)));
	}
	
	/**
	 * No argument or ALL lists every transaction; any other argument shows that one entry or
	 * fails. Names are padded to eight, SPA size is right-aligned in five, class is zero-padded to
	 * three, e.g. 7 becomes "007".
	 */
	private void writeTransaction(Queue<String> args) throws IMSException { 
		String arg = args.isEmpty() ? null : args.remove().toUpperCase();

		// Clearing drops any earlier lines so only this table is shown; the header is already
		// written when an unknown name raises the exception.
		out.clear();
		out.writeln("TRX      PGM      SPA    CLASS LIMIT    PAR PRIO");
		out.writeln("------------------------------------------------");
		
		if(arg == null || "ALL".equals(arg)) {
			// write all
			for(StageTableEntry ste : StageTable.getInstance().getAllTransactions()) {
				out.writeln(""
						+ String.format("%-8s", ste.getTrxName())
						+ " " + String.format("%-8s",ste.getProgramName()) + " "
						+ String.format("%5d ", ste.getSpaSize()) + " "
						+ String.format("%03d   ", ste.getKlasse()));
			}
		}
		else {
			// write single transaction
			StageTableEntry ste = StageTable.getInstance().getStageTableEntry(arg);
			if(ste == null) {
				throw new IMSException("unknown transaction: " + arg);
			}
			else {
				out.writeln(""
						+ String.format("%-8s", ste.getTrxName()) 
						+ " " + String.format("%-8s",ste.getProgramName())
						+ " " + String.format("%5d ", ste.getSpaSize()) 
						+ " " + String.format("%03d   ", ste.getKlasse()));
			}
		}
	}
	
	
	/**
	 * With a name, a session is listed only if the uppercased argument equals its LU name or its
	 * user exactly.
	 */
	private void writeSession(Queue<String> args) {
		
		String arg = args.isEmpty() ? null : args.remove().toUpperCase();

		boolean allS = (arg == null) || ("ALL".equals(arg));
		
		out.writeln("LUNAME    USER      IDLE      IPDADR      ");
		out.writeln("-----------------------------------------------------");
		
		for(TerminalSession s : TMServer.getInstance().getTerminalHandler().getAllSessions()) {
			
			if(!allS && !(arg.equals(s.getLuName()) || arg.equals(s.getUser()))) {
				continue;
			}
			// Sessions with a user show it; sessions without one show LOGIN and are skipped when
			// their LU name is null.
			if(s.getUser() != null)
			{
				out.writeln(""
						+ String.format("%-8s", s.getLuName())
						+ "  " + String.format("%-8s",s.getUser()) 
						+ "  " + String.format("%7s", s.getIdleTimeString())
						+ "   " + String.format("%s ", s.getIpAddress()));
			}
			else {
				try {
					if (s.getLuName() != null) {
						out.writeln(""
								+ String.format("%-8s", s.getLuName())
								+ "  LOGIN     " 
								+ String.format("%7s", s.getIdleTimeString())
								+ "   "
								+ String.format("%s ", s.getIpAddress()));
					}
				}
				catch (NullPointerException ne) {
					// A NullPointerException while formatting a session without a user is written
					// as a WRONGLU/UNKNOWN line instead.
					out.writeln("WRONGLU   UNKNOWN   " 
								+ String.format("%7s", s.getIdleTimeString())
								+ "   "
								+ String.format("%s ", s.getIpAddress()));
				}
			}
		}
	}
	
	
	
	/**
	 * Lists the format names from the store, one per line; arguments are not read.
	 */
	private void writeFormats(Queue<String> args) {
		
		out.writeln("FORMAT  ");
		out.writeln("--------");
		List<String> maps = ConfigurationHandler.getInstance().getFormatStore().getFormatNames();

		for(String s: maps){
			out.writeln(s);
		}
	}
	
	
	/**
	 * One of BUSY, IDLE or WAIT is required; each writes its own header and then the lines from
	 * StatFormattingUtil, and anything else raises an IMSException.
	 */
	private void writeConversation(Queue<String> args) throws IMSException {
		
		if(args != null) {
			String arg = args.isEmpty() ? null : args.remove().toUpperCase();
		
			if(arg != null) {
				List<String> list = null;
				if("BUSY".equals(arg.toUpperCase())) {
					out.writeln("Working MPS instances");
					out.writeln("SERVER                                            MPS-CLASS");
				    out.writeln("-----------------------------------------------------------");
				    list = StatFormattingUtil.getFormattedBusySessions();
				}
				else if("IDLE".equals(arg.toUpperCase())) {
					out.writeln("Idle MPS instances");
					out.writeln("SERVER                                            ");
				    out.writeln("--------------------------------------------------");
				    list = StatFormattingUtil.getFormattedIdleSessions();
				}
				else if("WAIT".equals(arg.toUpperCase())) {
					out.writeln("Waiting terminal messages");
					out.writeln("TRX       LU-NAME   MPS-CLASS");
				    out.writeln("-------------------------------");
					list = StatFormattingUtil.getFormattedWaitingMessages();
				}
				else {
					throw new IMSException("Please use a valid parameter. See /?.");
				}
				if (list != null) {
					Iterator<String> ilist = list.iterator();
					while (ilist.hasNext()) {
						String s = ilist.next();
						out.writeln(s);
					}
				}
			}
			else {
				throw new IMSException("Please use a valid parameter. See /?.");
			}
		}
		else
		{
			throw new IMSException("Please use a valid parameter. See /?.");
		}
	}
	
	
	/**
	 * Any exception while loading or formatting is rethrown as an IMSException; lines written
	 * before it remain in the buffer.
	 */
	private void writeMPS(Queue<String> args) throws IMSException {
		
		List<MPSCount> list = null;
		
		try {
			list = ServerTable.getInstance().loadMPSKlassen();
			
			out.writeln("SERVER                                            MPS-CLASS  MPS-COUNT");
		    out.writeln("----------------------------------------------------------------------");
		 
		    Iterator<MPSCount> mpsconfig = list.iterator();
		    while (mpsconfig.hasNext()) {
		    	MPSCount mps = mpsconfig.next();
		    	String server = "";
		    	// Server names longer than 50 characters are cut to fit the 50-wide column.
		    	if(mps.getServer().length() > 50) {
		    		server = mps.getServer().substring(0, 50);
		    	}
		    	else {
		    		server = mps.getServer();
		    	}
		    	out.writeln("" 
		    			+ String.format("%-50s", server) +"  "
		    			+ String.format("%03d   ", mps.getMpsclass()) + "  "
		    			+ String.format("%03d   ", mps.getMpsmaxcount()));
		    }
		}
		catch(Exception e) {
			throw new IMSException("MPS config not available. ", e);
		}
	}
	
	
	
	/**
	 * Only buffers the help text; the caller sends it with the home mask.
	 */
	private void printUsage() {
		
		out.writeln("Supported IMS Commands and Parameters");
		out.writeln();
		out.writeln("  /?            (command USAGE)");
		out.writeln("  /USAGE        (this display)");
		
		out.writeln("  /DIS TRAN ALL/{name}");
		out.writeln("  /DIS USER ALL/{name}");
		out.writeln("  /DIS SESS ALL/{name}");
		out.writeln("  /DIS FOR");
		out.writeln("  /DIS STAT");
		out.writeln("  /DIS CONV [BUSY | IDLE | WAIT]");
		out.writeln("  /DIS MPS");
		
		
		out.writeln("  /FOR {name}");
		
		out.writeln("  /KILL {lun}");

		 
		 out.writeln("  /RCL ");
		 out.writeln("  /SIGN OFF ");
		 out.writeln("  /SIGN ON ");
	}
	
	
	public void sendSysMsg(String msg) throws TerminalSendException{
		terminalSession.sendSysMsg(msg);
	}


	/**
	 * Builds an input message labelled DEFAULT with one 20-long DFLTIN field holding the code and
	 * feeds it through processTerminalMessage, so the start transaction passes the same group
	 * check and dispatch as typed input.
	 */
	private void switchTrx(String trx) throws TerminalSendException, IMSException, MpsSendException, TrxSecurityException {
		
		getLogger().log(Level.FINE, "switch transaction " + trx);
		
		MSG msg = new MSG("DEFAULT", MSG.Type.input);
		MField mf = MField.createByLabel("DFLTIN");
		mf.setLength(20);
		msg.addField(mf);
		msg.setContentOfFirstField(trx);
		processTerminalMessage(msg);
		
	}
	
	
	public String getLuName() {
		return terminalSession.getLuName();
	}
	
	public String getUser() {
		return terminalSession.getUser();
	}
	
	/**
	 * @return the logger
	 */
	private Logger getLogger() {
		// The logger is created on first use and then kept.
		if (logger == null) {
			logger = Logger.getLogger(IMSHandler.class.getName());
		}
		return this.logger;
	}

}
