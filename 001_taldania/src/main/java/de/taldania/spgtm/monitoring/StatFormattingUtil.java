package de.taldania.spgtm.monitoring;

import de.taldania.spgtm.db.MPSCount;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSInfo;
import de.taldania.spgtm.server.mps.MpsConfig;
import de.taldania.spgtm.server.mps.MpsMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class StatFormattingUtil
{

	/*************************************************************************************************************
	 * 
	 * getFormattedIdleSessions()
	 * 
	 * gibt eine List von Strings zurueck analog zu getFormattedBusySessions(). Interessant sind Server, Klasse und
	 * Anzahl der Idle Sessions.
	 * 
	 ************************************************************************************************************/

	public static List<String> getFormattedIdleSessions()
	{
		List<String> idle = new ArrayList<String>();

		// One line per configured server entry: server padded or cut to 50 characters, class, and
		// idle count.
		List<MPSCount> serverTable = MpsConfig.getInstance().getAll();
		List<MPSCount> workingTable = getBusySessionsForIdleSessions();

		for (Iterator<MPSCount> it = serverTable.iterator(); it.hasNext();)
		{
			MPSCount aktMPSCount = it.next();

			int aktKlasse = aktMPSCount.getMpsclass();
			int count = -1;
			// Konfigurierte MaxCount aus Serverliste mit
			// belegten MPS aus MPS-Liste vergleichen
			boolean found = false;
			// Busy counts are grouped by class only, so every configured server of a class is
			// reduced by the whole class's busy count. Example: max 5 with 3 busy sessions in that
			// class gives 2. A class with no busy session shows its full max.
			for (Iterator<MPSCount> innerIt = workingTable.iterator(); innerIt.hasNext();)
			{
				MPSCount aktInnerMPSCount = innerIt.next();
				if (aktInnerMPSCount.getMpsclass() == aktKlasse)
				{
					count = aktMPSCount.getMpsmaxcount() - aktInnerMPSCount.getMpsmaxcount();
					found = true;
					break;
				}
			}
			if (!found)
				count = aktMPSCount.getMpsmaxcount();

			String server = aktMPSCount.getServer();
			if (server.length() > 50)
				server = server.substring(0, 50);

			String s = "" + String.format("%-50s", server) + "  " + aktMPSCount.getMpsclass() + "  " + count;
			idle.add(s);
		}

		return idle;
	}

	/*************************************************************************************************************
	 * 
	 * getBusySessionsForIdleSessions()
	 * 
	 * Diese Methode holt sich aus den Internen MPS-Daten (siehe Dispatcher) eine Liste von MPSCount. Anhand
	 * dieser Liste kann von der Methode getFormattedIdleSessions die Anzahl der freien Thread ermittelt werden.
	 * 
	 ************************************************************************************************************/

	private static List<MPSCount> getBusySessionsForIdleSessions()
	{
		// Each entry's mpsmaxcount is reused here as the number of busy sessions of that class.
		// The server kept is the one from the first busy session seen.
		List<MPSCount> resultList = new ArrayList<MPSCount>();

		for (Iterator<MPSInfo> it = Dispatcher.getInstance().getBusySessionInfo().iterator(); it.hasNext();)
		{
			MPSInfo info = it.next();
			// a session between two transactions is not busy
			if (info.isIdle()) {
				continue;
			}

			String server = "";
			if (info.getServer().length() > 50)
			{
				server = info.getServer().substring(0, 50);
			}
			else
			{
				server = info.getServer();
			}

			// die mit der eigenen Klasse auf hochzaehlen
			boolean found = false;
			for (Iterator<MPSCount> innerIt = resultList.iterator(); innerIt.hasNext();)
			{
				MPSCount aktMPSCount = innerIt.next();
				int aktKlasse = aktMPSCount.getMpsclass();
				if (aktKlasse == info.getImsClass())
				{
					aktMPSCount.setMpsmaxcount(aktMPSCount.getMpsmaxcount() + 1);
					found = true;
					break;
				}
			}
			if (!found) // oder Eintrag neu hinzufuegen, wenn noch
						// nicht vorhanden
			{
				resultList.add(new MPSCount(server, info.getImsClass(), 1));
			}
		}

		return resultList;
	}

	/*************************************************************************************************************
	 * 
	 * getFormattedBusySessions()
	 * 
	 * gibt eine List von Strings zurueck, welche einen MPS mit seinen Laufzeitdaten enthalten. Im konkreten handelt es
	 * sich um: <ul> <li>Server (thread)</li> <li>IMS-Class</li> <li>Prozess-Id mit dem Thread verknuepft</li> <li>User,
	 * welcher aktuell die MPS-Session betreibt</li> <li>Transaktion, welche aktuell laeuft</li> <li>Laufzeit in ms</li>
	 * </ul>
	 * 
	 ************************************************************************************************************/

	public static List<String> getFormattedBusySessions()
	{
		List<String> busy = new ArrayList<String>();

		for (ListIterator<MPSInfo> it = Dispatcher.getInstance().getBusySessionInfo().listIterator(); it.hasNext();)
		{
			MPSInfo info = it.next();
			String server = "";
			if (info.getServer().length() > 50)
				server = info.getServer().substring(0, 50);
			else
				server = info.getServer();

			// Class is zero-padded to three digits, e.g. 7 prints as 007; pid is right-aligned in
			// six columns and running time ends in ms.
			String s = "" + String.format("%-50s", server) + "  " + String.format("%03d   ", info.getImsClass())
					+ "  " + String.format("%6d", info.getPid()) + "  " + String.format("%-8s", info.getUser()) + "  "
					+ String.format("%-8s", info.getTrx()) + "  " + info.getRunningTime() + "ms";
			busy.add(s);
		}

		return busy;
	}

	/*************************************************************************************************************
	 * 
	 * getFormattedWaitingMessages()
	 * 
	 * gibt eine List von Strings zurueck, welche benoetigte Zeilen von wartenden Anfragen aufbereitet darstellen.
	 * 
	 ************************************************************************************************************/

	public static List<String> getFormattedWaitingMessages()
	{
		List<String> waiting = new ArrayList<String>();
		for (Iterator<MpsMessage> it = Dispatcher.getInstance().getWaitingMessagesCopy().iterator(); it.hasNext();)
		{
			MpsMessage mpsmsg = it.next();

			// Transaction and sender name are left-aligned in eight columns; longer values are not
			// cut.
			String s = "" + String.format("%-8s", mpsmsg.getTrx()) + "  "
					+ String.format("%-8s", mpsmsg.getSender().getName()) + "  "
					+ String.format("%03d   ", mpsmsg.getIMSClass());
			waiting.add(s);
		}

		return waiting;
	}
}
