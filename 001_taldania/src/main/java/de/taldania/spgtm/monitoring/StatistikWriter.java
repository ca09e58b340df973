/*
 * Writes monitoring data as UTF-8 XML to a stream given at construction. writeStats takes
 * per-transaction and per-class figures from the WorkloadMonitor singleton and writes a Stats
 * document: a Timestamp, then one Transaction element per transaction, then one Class element per
 * class. writeMPS asks the Dispatcher singleton for session info and writes a WorkingMPS document
 * with a Timestamp and one MPS element for each entry that is not idle. Both public methods use
 * the same XMLStreamWriter. Each writes a whole document from start to end and flushes it, but
 * neither closes the writer or the underlying stream.
 */
package de.taldania.spgtm.monitoring;

import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSInfo;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * StatistikWriter generates statistics about MPS and IMS classes in XML
 *
 */
public class StatistikWriter {
    XMLStreamWriter writer;

    /**
     * @param out stream to write
     * @throws XMLStreamException if the XML writer can't be created
     */
    public StatistikWriter(OutputStream out) throws XMLStreamException {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        // The encoding given here must match the one declared by writeStartDocument, so that the
        // bytes written agree with the XML declaration.
        writer = xof.createXMLStreamWriter(out, "utf-8");
    }

    /**
     * Writes statistics about transactions, IMS classes and timestamp to XML
     * for external processing
     *
     * @throws XMLStreamException if statistics can't be generated
     */
    public void writeStats() throws XMLStreamException {
        writer.writeStartDocument("utf-8", "1.0");
        writer.writeStartElement("Stats");

        // Child order is fixed: timestamp first, then all transactions, then all classes. An empty
        // statistics list just yields no elements of that kind.
        writeTimeStamp();
        writeTransactions(WorkloadMonitor.getInstance().getTrxStatistics());
        writeClasses(WorkloadMonitor.getInstance().getClassStatistics());

        writer.writeEndElement();
        writer.writeEndDocument();
        // Flushing pushes buffered output to the stream, so a reader of the stream sees the
        // complete document without waiting for the writer to be closed.
        writer.flush();
    }

    /**
     * write running transactions, their MPS threads, runtime, and username
     * @throws XMLStreamException if MPS list can't be generated
     */
    public void writeMPS() throws XMLStreamException {
        writer.writeStartDocument("utf-8", "1.0");
        writer.writeStartElement("WorkingMPS");
        writeTimeStamp();
        List<MPSInfo> infos = Dispatcher.getInstance().getBusySessionInfo();
        for (MPSInfo info : infos) {
            // Idle entries are skipped even though the list comes from the busy-session query, so
            // only sessions running a transaction appear.
            if (!info.isIdle()) {
                writer.writeStartElement("MPS");
                writer.writeAttribute("msgId", String.valueOf(info.getMessageId()));
                writer.writeAttribute("running_time", String.valueOf(info.getRunningTime()));
                writer.writeAttribute("trx", info.getTrx());
                writer.writeAttribute("pid", String.valueOf(info.getPid()));
                writer.writeAttribute("user_id", info.getUser());
                writer.writeAttribute("server", info.getServer());
                writer.writeAttribute("class", String.valueOf(info.getImsClass()));
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Writes statistics about IMS classes: execution time and wait time
     *
     * @param clsList class statistics to write
     * @throws XMLStreamException if list can't be written
     */
    private void writeClasses(List<ClassStatistics> clsList) throws XMLStreamException {
        for (ClassStatistics cls : clsList) {
            writer.writeStartElement("Class");
            // Each class becomes one element named by its IMS class number, with two text children
            // holding the execution and waiting durations.
            writer.writeAttribute("name", String.valueOf(cls.getImsClass()));
            writer.writeStartElement("execDuration");
            writer.writeCharacters(String.valueOf(cls.getExecutiontime()));
            writer.writeEndElement();

            writer.writeStartElement("waitingDuration");
            writer.writeCharacters(String.valueOf(cls.getWaitingTime()));
            writer.writeEndElement();
            writer.writeEndElement();
        }

    }

    private void writeTimeStamp() throws XMLStreamException {
        writer.writeStartElement("Timestamp");
        // java.sql.Timestamp.toString prints local date and time with a fraction whose trailing
        // zeros are dropped, so the number of fraction digits varies.
        writer.writeCharacters(new Timestamp(System.currentTimeMillis()).toString());
        writer.writeEndElement();
    }

    private void writeTransactions(List<TrxStatistics> trxList) throws XMLStreamException {
        for (TrxStatistics trx : trxList) {
            writer.writeStartElement("Transaction");
            // Each transaction becomes one element with text children in a fixed order: executed
            // and aborted counts, the three duration buckets, then total execution and waiting
            // durations.
            writer.writeAttribute("name", trx.getName());
            writer.writeStartElement("executed");
            writer.writeCharacters(String.valueOf(trx.getExecuted()));
            writer.writeEndElement();
            writer.writeStartElement("aborted");
            writer.writeCharacters(String.valueOf(trx.getAborted()));
            writer.writeEndElement();
            writer.writeStartElement("less1s");
            writer.writeCharacters(String.valueOf(trx.getLess1s()));
            writer.writeEndElement();
            writer.writeStartElement("t1to5s");
            writer.writeCharacters(String.valueOf(trx.getT1to5s()));
            writer.writeEndElement();
            writer.writeStartElement("more5s");
            writer.writeCharacters(String.valueOf(trx.getMore5s()));
            writer.writeEndElement();
            writer.writeStartElement("execDuration");
            writer.writeCharacters(String.valueOf(trx.getExecutiontime()));
            writer.writeEndElement();

            // getWaitingTime has already turned the stored nanoseconds into milliseconds.
            writer.writeStartElement("waitingDuration");
            writer.writeCharacters(String.valueOf(trx.getWaitingTime()));
            writer.writeEndElement();
            writer.writeEndElement();
        }
    }



}
