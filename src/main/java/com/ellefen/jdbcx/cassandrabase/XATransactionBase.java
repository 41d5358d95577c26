package com.ellefen.jdbcx.cassandrabase;

import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.ConnectionHandle;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Base for one transaction branch. state starts at STATE_ENDED, so a new instance counts as having
 * no active branch.
 */
abstract public class XATransactionBase
{
  private static String footprint = "$Revision$";
  
  //Product specific subclasses should hold these resources
  protected BaseConnection connection;
  /**
   * Set by product subclasses and closed by them; the base class never touches these.
   */
  protected ConnectionHandle connectionHandle;
  protected XASession session;
  
  protected static final int STATE_NONE = 0;
  protected static final int STATE_STARTED = 1;
  protected static final int STATE_ENDED = 2;
  
  //This is to track the actual internal transaction state
  
  protected int state = STATE_ENDED;

  //Called prior to state change
  protected void handleStateChange(int newState) throws SQLException
  {
      // By default every state change first calls reset(), whichever state comes next, so
      // overrides of reset() must tolerate being called repeatedly.
      reset();
  }
  
  //Resets the current state
  protected void reset() throws SQLException
  {
  
  }
  
  //Closes all resources owned by the transaction
  protected void close() throws SQLException
  {
  
  }
  
  //Closes a session and releases the resources
  protected void release() throws SQLException
  {
   
  }
  
  //Check the state of the underlying resources.  Subclasses may
  //override this method.
  protected boolean isValid() 
  {
    // The default reports valid without checking anything.
    return true;
  } 
  
  // Here we define the actual Transaction commands
  protected abstract void commit(Xid id, boolean onePhase) throws XAException;
  protected abstract void start(Xid id, int flags) throws XAException;
  protected abstract void rollback(Xid id) throws XAException;
  protected abstract int getTransactionTimeout() throws XAException;
  protected abstract int prepare(Xid id) throws XAException;
  protected abstract Xid[] recover(int flag) throws XAException;

  protected abstract void forget(Xid id) throws XAException;
  protected abstract boolean setTransactionTimeout(int seconds) throws XAException;
  protected abstract void end(Xid id, int flags) throws XAException;
  protected abstract String  getResourceId() throws XAException; 
  
  protected boolean isSameResourceManager(XATransactionBase other) throws XAException
  {
    // Two transactions share a resource manager exactly when their resource ids are equal. A null
    // id on this side throws NullPointerException.
    return (getResourceId().equals(other.getResourceId()));
  }
  
}
