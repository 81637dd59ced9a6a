package com.adventnet.sas.sqgen;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

/**
 * A <code>LongSequenceGenerator</code> that delegates value generation to the
 * generator provided by {@link ExtendedSequenceGeneratorRepository}.
 * @see #setValue(Object)
 * @see #nextValue() 
 */

public class ExtendedLongSequenceGenerator extends LongSequenceGenerator {

    /**
     * currVal is changed only by getCurrentValue, and batchEnd is never set in this class; both
     * appear only in toString.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ExtendedLongSequenceGenerator.class.getName());
    protected long currVal,batchEnd;
    protected String name;

    /**
     * Stores the name of this generator.
     * @param name name of the sequence generator
     */
    public void init(String name) throws PersistenceException {
      this.name = name;       
      LOGGER.log(java.util.logging.Level.INFO,"{0} : after init",this);
    }

    /**
     * Returns the given value unchanged.
     * @param val value to be set
     * @return the given value, or null if it is null
     */
    public Object setValue(Object val) throws DataAccessException {
      // No state changes here; a non-null value comes back as given.
      LOGGER.log(java.util.logging.Level.FINEST," Current Val {0} Set Val {1}"  ,new Object[]{new Long(currVal),val});

      if (val != null) {
        return val;
      }
      return null;
    }

    /**
    * Fetches the next sequence from the delegate generator
    * @return next sequence number
    */       
    public Object nextValue() throws RuntimeException {
      try {
        // The delegate is looked up again on every call. Any failure comes back as a
        // RuntimeException with the original as its cause.
        SequenceGenerator sq = ExtendedSequenceGeneratorRepository.getSequenceGenerator();
        LOGGER.log(java.util.logging.Level.FINE,"SequenceGenerator got {0}",sq);
        return sq.nextValue();
      }
      catch (Exception ex) {
    	  throw new RuntimeException(ex);
      }
    }

    public Object getCurrentValue() {
      try {
        SequenceGenerator sq = ExtendedSequenceGeneratorRepository.getSequenceGenerator();
        LOGGER.log(java.util.logging.Level.FINE,"SequenceGenerator got {0}",sq);
        // A null current value fails when it is unboxed, so it lands in the catch below, as any
        // other failure does.
        this.currVal = (Long)sq.getCurrentValue();
        return currVal;
      } 
      catch(Exception ex) {
    	  LOGGER.log(java.util.logging.Level.WARNING,"Exception while fetching current value for name: {0}, returning MAX_VALUE to prevent ID waste. Ex: {1}", new Object[]{name,ex});
          // The caller gets null, never a number, whenever the delegate cannot supply a current
          // value.
          return null;
      }
    }


    public void cleanup() throws PersistenceException {
      LOGGER.log(java.util.logging.Level.FINE,"{0} : cleanup called.",this);
    }

    public void remove() throws PersistenceException{
      
    }

    public String toString() {
      return "<"+super.toString()+" NAME=\""+this.name+"\" CURRENT_VALUE=\""+currVal+"\" BATCH_END=\""+batchEnd+"\" />";
    }
}
