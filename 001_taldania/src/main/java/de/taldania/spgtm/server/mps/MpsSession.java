/*
 * Runs one transaction at a time for a single MPS id. send records the incoming message and its
 * two PCBs. run then looks up the program for the transaction, loads it from a jar in the Cobol
 * path, calls its setup and call methods, and commits or rolls back the session's own database
 * connection. Afterwards run sends the alternate message on as a new transaction, or the normal
 * reply, or an error, and hands the session back to the dispatcher as idle. send must come before
 * run, because run reads the message, PCBs, buffers and flags it leaves behind.
 */
package de.taldania.spgtm.server.mps;

import com.heirloomcomputing.ecs.exec.Context;
import com.heirloomcomputing.ecs.exec.IO;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.admin.DBType;
import de.taldania.spgtm.db.DBConnector;
import de.taldania.spgtm.db.SpaTable;
import de.taldania.spgtm.db.StageTable;
import de.taldania.spgtm.exception.InitializationException;
import de.taldania.spgtm.ims.PCB;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.SendException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MPS-Simulator
 * 
 * Runs the Java compiled Cobol program of a transaction and passes its answer on.
 */
public class MpsSession implements Runnable
{

    /**
     * Capacity in bytes of each of the two message buffers below.
     */
    private static final int MAX_MSG_SIZE = 32768;

    /**
     * Message of the running transaction. Getters copy it into a local once, so their null check
     * and the use that follows see the same message.
     */
    private volatile MpsMessage             currentMessage;
    /**
     * The same object as currentMessage, typed as AbsMpsMessage; send sets both together.
     */
    private volatile AbsMpsMessage          absCurrentMessage;

    /**
     * PCB and alternate PCB of the current message, taken from it in send. run passes their byte
     * arrays to the program and later reads them to build the reply or the forwarded message.
     */
    private volatile PCB                    pcb;
    private volatile PCB                    altpcb;

    /**
     * These flags are set from outside through the setters. They are volatile, so run sees values
     * written by other threads.
     */
    private volatile boolean                guCalled      = false;
    private volatile boolean                gnCalled      = false;

    private volatile boolean                spaInserted    = false;
    private volatile boolean                altSpaInserted = false;

    /**
     * run picks the outcome from these: an inserted, unpurged alternate message is forwarded in
     * preference to the normal reply.
     */
    private volatile boolean                msgInserted    = false;
    private volatile boolean                altMsgInserted = false;
    private volatile boolean                altMsgPurged   = false;
    
    /**
     * Owned by this session for its whole life. initDB opens it once with auto-commit off, so each
     * transaction ends only with run's commit or rollback.
     */
    private volatile Connection             connection;

    /**
     * Allocated once per session and used again for each transaction. run sends outMessageBuffer
     * as the reply and altMessageBuffer as the forwarded message.
     */
    private ByteBuffer                      outMessageBuffer = ByteBuffer.allocate(MAX_MSG_SIZE);
    private ByteBuffer                      altMessageBuffer = ByteBuffer.allocate(MAX_MSG_SIZE);
    
    /**
     * Set by closeWhenIdle and read only through shouldCloseWhenIdle.
     */
    private boolean                         shouldClose;

    /**
     * Set once the session is closed: it has been replaced under its id and takes no more messages.
     */
    private volatile boolean                closed;
    
    /**
     * getPid parses the part of this id after its first three characters.
     */
    private String mpsId;
    
    private static Logger         LOG = Logger.getLogger(MpsSession.class.getPackage().getName());

        /**
         * The database connection is opened before the id is stored, so a failing connection
         * throws InitializationException and no session is created.
         */
        public MpsSession(String mpsId) throws InitializationException
        {
            initDB();
            LOG.log(Level.FINE, "MPS instantiated");

            this.mpsId = mpsId;
            
            
        }
        
        /**
         * Marks the session closed first, then asks the handler to restart the MPS under the same
         * id. A failed restart is only logged, so close does not throw.
         */
        public void close()
        {
            LOG.log(Level.FINE, "closing session {0}", getMpsId());
            markClosed();
            
            try
            {
                MPSHandler.getInstance().restartMps(getMpsId());
            }
            catch (Exception e)
            {
                LOG.log(Level.SEVERE, "could not restart MPS", e);
            }
        }

    /**
     * Sends a message to the MPS.
     * 
     * @param message
     *            the message to be sent to the MPS
     * @throws MpsSendException
     *             if the message is null or an error occurs
     */
    protected void send(MpsMessage message) throws MpsSendException
    {
        // A null message is rejected before any state changes, so the previous message stays
        // current.
        if (message == null)
        {
            throw new MpsSendException("no message", this);
        }

        try
        {
            // keep track of current message
            currentMessage = message;
            // A message that is not an AbsMpsMessage fails this cast. Because currentMessage
            // already points at it, the thrown MpsSendException carries that message.
            absCurrentMessage = (AbsMpsMessage)message;
            pcb = absCurrentMessage.getPcb();
            altpcb = absCurrentMessage.getAltPcb();
            
            // Opens the workload record that run closes with logTrxStop.
            WorkloadMonitor.getInstance().logTrxStart(currentMessage);

        }
        catch (Exception e)
        {
            throw new MpsSendException("can't send", this, currentMessage, e);
        }
    }


    /**
     * There is no remote TCP end, so the address is always empty.
     */
    public String getRemoteAddress()
    {
        return "";
    }

    /**
     * Gets the fixed server name of this MPS.
     */
    public String getServerName()
    {
        return new String("TMHEIRLOOM");
    }


    /**
     * Gets the associated MPS message source of the current message. If no message source is associated with the current message
     * (or there is no current message at all), the {@code null} value is returned.
     * 
     * @return the associated MPS message source of the current message
     */
    public MpsMsgSource getAssociatedMpsMessageSource()
    {
        MpsMessage msg = currentMessage;
        // A purged message reports no source, the same as having no message at all.
        return msg == null || msg.isPurged() ? null : msg.getSender();
    }

    /**
     * Marks this session to be closed when it becomes idle.
     */
    protected void closeWhenIdle()
    {
        shouldClose = true;
    }

    protected boolean shouldCloseWhenIdle()
    {
        return shouldClose;
    }

    void markClosed()
    {
        closed = true;
    }

    boolean isClosed()
    {
        return closed;
    }

    @Override
    public String toString()
    {
        // Empty when there is no message, otherwise ";trx=" followed by the transaction, for
        // example ";trx=ABC".
        StringBuffer sb = new StringBuffer();
        MpsMessage msg = currentMessage;
        if (msg != null)
        {
            sb.append(";trx=").append(msg.getTrx());

        }
        return sb.toString();
    }

    private void initDB() throws InitializationException
    {
        DBConnector connector = null;

        try
        {
          // Any type other than DB2 or Oracle selects the PostgreSQL connector. The class is
          // loaded by name, so a missing connector class surfaces here as InitializationException.
          if (ConfigurationHandler.getInstance().getConfigData().getDbType() == DBType.DB2)
          {
            connector = (DBConnector)Class.forName("de.taldania.spgtm.db.DB2Connector").newInstance();
          }
          else if (ConfigurationHandler.getInstance().getConfigData().getDbType() == DBType.Oracle)
          {
            connector = (DBConnector)Class.forName("de.taldania.spgtm.db.OracleConnector").newInstance();
          }
          else
          {
            connector = (DBConnector)Class.forName("de.taldania.spgtm.db.PostgreSQLConnector").newInstance();
          }

        }
        catch (Exception e)
        {
            throw new InitializationException("can't connect to DB", e);
        }

        try
        {
            
            connection = connector.getConnection(ConfigurationHandler.getInstance().getConfigData().getDatabaseProperties());
            // With auto-commit off, nothing the connection does is permanent until run commits.
            getConnection().setAutoCommit(false);
        }
        catch (SQLException e)
        {
            throw new InitializationException("DB Connection could not be established", e);
        }
    }

    public int getPid()
    {
            // An id such as "mps17" yields 17; a remainder that is not a number throws
            // NumberFormatException.
            return Integer.valueOf(getMpsId().substring(3));
    }

    public int getCurrentIMSClass()
    {
        MpsMessage msg = currentMessage;
        // -1 stands for no current message.
        return msg == null ? -1 : msg.getIMSClass();
    }

    public Integer getCurrentMessageID()
    {
        MpsMessage msg = currentMessage;
        return msg == null ? null : msg.getMessageID();
    }

    public String getCurrentTrx()
    {
        MpsMessage msg = currentMessage;
        return msg == null ? null : msg.getTrx();
    }

    public MPSInfo getInfo()
    {
        // Built from the message current at call time, which may be null.
        return new MPSInfo(currentMessage, getPid(), getServerName());
    }

    public AbsMpsMessage getAbsCurrentMessage()
    {
        return absCurrentMessage;
    }

    public ByteBuffer getOutMessageBuffer()
    {
        return outMessageBuffer;
    }

    public ByteBuffer getAltMessageBuffer()
    {
        return altMessageBuffer;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public String getMpsId()
    {
        return mpsId;
    }

    public boolean isGuCalled()
    {
        return guCalled;
    }

    public void setGuCalled(boolean guCalled)
    {
        this.guCalled = guCalled;
    }

    public boolean isGnCalled()
    {
        return gnCalled;
    }

    public void setGnCalled(boolean gnCalled)
    {
        this.gnCalled = gnCalled;
    }

    public boolean isSpaInserted()
    {
        return spaInserted;
    }

    public void setSpaInserted(boolean spaInserted)
    {
        this.spaInserted = spaInserted;
    }

    public boolean isMsgInserted()
    {
        return msgInserted;
    }

    public void setMsgInserted(boolean msgInserted)
    {
        this.msgInserted = msgInserted;
    }

    public boolean isAltSpaInserted()
    {
        return altSpaInserted;
    }

    public void setAltSpaInserted(boolean spaInserted)
    {
        this.altSpaInserted = spaInserted;
    }

    public boolean isAltMsgInserted()
    {
        return altMsgInserted;
    }

    public void setAltMsgInserted(boolean msgInserted)
    {
        this.altMsgInserted = msgInserted;
    }

    public boolean isAltMsgPurged()
    {
        return altMsgPurged;
    }

    public void setAltMsgPurged(boolean altMsgPurged)
    {
        this.altMsgPurged = altMsgPurged;
    }

    
    
    
    
    
    /**
     * Tries each jar in the configured Cobol directory in listFiles order, each with a new
     * URLClassLoader, and returns a new instance from the first jar that both loads and
     * instantiates the class. A jar that fails is printed and skipped. If no jar succeeds, a
     * ClassNotFoundException names the class and directory.
     */
    private Object loadClass(String name) throws ClassNotFoundException, MalformedURLException
    {
      String directory=ConfigurationHandler.getInstance().getCobolPath();

      LOG.log(Level.INFO,"Loading Java compiled Cobol files from: {}"+directory);

      File pluginsDir = new File(directory);
      for (File file : pluginsDir.listFiles())
      {
          if ( file.getName().endsWith(".jar") )
          {
            // toURL here is outside the try, so a MalformedURLException propagates to the caller
            // instead of moving on to the next jar.
            LOG.log(Level.INFO,"Loading class "+name+" from URL "+file.toURI().toURL());
              try
              {
                  ClassLoader loader = URLClassLoader.newInstance(new URL[] { file.toURI().toURL() });

                  Class<?> clazz = loader.loadClass(name);
                  return clazz.newInstance();
              }
              catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IOException e)
              {
                  e.printStackTrace();
              }
          }       
      }
      throw new ClassNotFoundException("Class " + name + " wasn't found in directory " + directory);
    }

    
    
    
    
    @Override
    public void run()
    {
      // The stage table maps the transaction to a program name, which loadClass uses as the class
      // name.
      String program=StageTable.getInstance().getProgramName(currentMessage.getTrx());

      boolean success=false;


      // Passed unchanged as the first argument of the program's call method.
      boolean dummy[]= {true,true};
      
      try
      {
        // The program gets the PCBs as byte arrays in this order: PCB, then alternate PCB.
        Object[] params={pcb.getPcbByteArray(),altpcb.getPcbByteArray()};
        
        Context context=new Context();

        // When enabled, the program gets this session's connection under the name "trxengine", so
        // its database work falls under the commit or rollback below.
        if (ConfigurationHandler.getInstance().isProvideDbConnectionToTrx())
        {
          LOG.log(Level.INFO,"DB Connection is provided to the transaction");

          context.setJDBCConnection("trxengine",getConnection());
        }
        else
        {
          LOG.log(Level.INFO,"DB Connection is not provided to the transaction");
        }
        
        // Cobol Program Schnittstelle
        context.setPackage("de.taldania.cobol");
        
        IO.setActiveIO(IO.system());

        // Only a terminal message flagged as the first of its session deletes the terminal's SPAs.
        // This step is inside the try, so a failure here leads to rollback and an error reply.
        if (currentMessage instanceof MsgFromTerminal && ((MsgFromTerminal) currentMessage).isDeleteSpa())
        {
          SpaTable.deleteSpa(getConnection(), pcb.getTerminalName());
        }

        // setup(Context) must run before call(boolean[], Object[]). A missing method, or an
        // exception thrown by the program and wrapped in InvocationTargetException, ends up in the
        // catch below and leaves success false.
        Object test=loadClass(program);

        Method setup=test.getClass().getMethod("setup",Context.class);
        setup.invoke(test,context);

        Method call=test.getClass().getMethod("call",boolean[].class,Object[].class);
        call.invoke(test,dummy,params);
        
    
        
        // Reached only when every step above returned normally.
        success=true;
      }
      catch (Exception e)
      {
        LOG.log(Level.SEVERE,"Exception occured during transaction execution",e);  
      }
      finally
      {
        try
        {
          // Commit happens before any reply goes out. A failed commit clears success, so the
          // sender gets an error instead of the reply.
          if (success)
          {
            LOG.log( Level.INFO,"commit transaction");
            getConnection().commit();
          }
          else
          {
            LOG.log( Level.INFO,"rollback transaction");
            getConnection().rollback();
          }
        }
        catch (SQLException e)
        {
         LOG.log(Level.SEVERE, "could not commit/rollback transaction", e);
         success = false;
        }
      }
      
      try
      {
        // At most one outcome goes out: an error, the alternate message as a new transaction, or
        // the reply. If no message was inserted, or the only one is a purged alternate message,
        // nothing is sent.
        if (success == false)
        {
          currentMessage.getSender().sendErrorMsg("Error executing transaction "+currentMessage.getTrx()+" with program "+program);
        }
        else
        {
          if ((isAltMsgInserted()) && (isAltMsgPurged()==false))
          {
            // The alternate message becomes a MsgFromMPS addressed to the transaction named in the
            // alternate PCB, and is dispatched in place of any normal reply.
            Dispatcher.getInstance().dispatchMessage(new MsgFromMPS(altpcb, altMessageBuffer, currentMessage));
          }
          else if (isMsgInserted())
          {
            // Send reply
            currentMessage.getSender().processMpsAnswer(currentMessage.getTrx(), pcb.getOutputDescriptor().trim(), outMessageBuffer, currentMessage.getMessageID());
          }
        }
      }
      catch (SendException e)
      {
        LOG.log(Level.SEVERE, "Could not send message", e);
      }
      finally
      {
        // Always runs, even if sending failed, so the session is counted as stopped and handed
        // back as idle unless it was closed meanwhile.
        WorkloadMonitor.getInstance().logTrxStop(currentMessage,!success);
        
        try
        {
          // A failure to mark the session idle is only logged.
          Dispatcher.getInstance().sessionIdle(this);
        }
        catch (MpsSendException e)
        {
          LOG.log(Level.SEVERE,"could not set current MPS to idle state", e);
        }
      }
      
    }
   
}
