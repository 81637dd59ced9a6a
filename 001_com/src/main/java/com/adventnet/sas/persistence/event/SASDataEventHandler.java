/*
 * Declares an abstract event handler bound to one DataObject at construction. Subclasses turn a
 * PersistenceRequest into a Row, return an int before commit, and act on commit, on rollback and
 * at cleanup.
 */
package com.adventnet.sas.persistence.event;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.PersistenceRequest;

public abstract class SASDataEventHandler
{
    /**
     * Final and protected, so subclasses read it but cannot replace it after the constructor
     * stores it.
     */
    final  protected DataObject dob;

    public SASDataEventHandler(DataObject dob)
    {
        this.dob = dob;
    }

    public abstract Row forEvent(PersistenceRequest pr) throws Exception;

    public abstract boolean hasReaction();

    public abstract void reactOnCommit(int status,Row relatedRow) throws Exception;

    public abstract void reactOnRollback() throws Exception;

    public abstract void cleanup();
    
    public abstract int reactOnPreCommit(PersistenceRequest pr, Row relatedRow) throws Exception;

}
