/*
 * Runs the configured event handlers on each persistence request, then passes the request down the
 * interceptor chain. setBeanConfiguration loads handler classes from the bean's interceptor
 * properties. For each request, process builds a fresh handler per class and asks it to match the
 * request; if the handler has a reaction, process hooks it into the current JTA transaction. The
 * handler then reacts just before commit, and after commit or rollback on another thread.
 * setBeanConfiguration must run before process, because the handler list stays null until then.
 */
package com.adventnet.sas.persistence.event.interceptor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.sas.persistence.event.SASDataEventHandler;

import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;
import jakarta.transaction.TransactionManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASDataEventInterceptor implements PersistenceInterceptor {

    /** Default Logger **/
    private static final Logger LOGGER = Logger.getLogger(SASDataEventInterceptor.class.getName());
    
    private static final String INTERCEPTOR_NAME = "SASDataEventInterceptor";
    
    private static final String HANDLER_NAME = "SASDataEventHandler";
    
    /**
     * Next interceptor in the chain; handler failures are logged rather than thrown, so the
     * request still reaches it.
     */
    private PersistenceInterceptor pi;

    /**
     * Kept so that each handler instance can be constructed with the bean configuration.
     */
    protected DataObject beanDO = null;
    protected List<Class<SASDataEventHandler>> handlers = null;

    @Override
    public String getInterceptorName() {
        return INTERCEPTOR_NAME;
    }

    @Override
    public void setNextInterceptor(PersistenceInterceptor pi) {
        this.pi = pi;
    }

    @Override
    public void cleanup() {
        /**No clean up required**/
    }

    @Override
    public void setBeanConfiguration(DataObject beanDO) throws DataAccessException {
        this.beanDO = beanDO;
        this.handlers = new ArrayList<>();
        // Selects only the property rows of this interceptor, matched on the BEAN_INCP_ID of the
        // first BeanInterceptor row.
        Iterator<Row> rows = this.beanDO.getRows("BeanInterceptorProperties",
            new Criteria(Column.getColumn("BeanInterceptorProperties", "BEAN_INCP_ID"), beanDO.getFirstValue("BeanInterceptor", "BEAN_INCP_ID"), QueryConstants.EQUAL));
        LOGGER.info("BeanDO:"+beanDO.toString());
        LOGGER.info("Rows:"+rows.toString());
        while (rows.hasNext()) {
            Row row = rows.next();
            // Any PROPERTY whose name begins with SASDataEventHandler counts, so several handlers
            // can be listed, such as SASDataEventHandler1 and SASDataEventHandler2; VALUE holds
            // the class name.
            if (row.get("PROPERTY").toString().startsWith(HANDLER_NAME)) {
                try {
                    // The cast is unchecked, so the loaded class's type is not verified at this
                    // point.
                    handlers.add((Class<SASDataEventHandler>)Thread.currentThread().getContextClassLoader().loadClass(row.get("VALUE").toString()));
                } catch (ClassNotFoundException e) {
                    // A class that cannot be found aborts the whole configuration instead of
                    // skipping that handler.
                    throw new DataAccessException(e);
                }
            }
        }
    }

    @Override
    public Object process(PersistenceRequest prequest) throws DataAccessException {
        LOGGER.fine("Inside SASDataEventInterceptor");
        for (Class<SASDataEventHandler> handlerClass : handlers) {
            SASDataEventHandler handler;
            try {
                // Needs a public constructor taking a DataObject; a class that lacks one or fails
                // to construct is logged and skipped, and the remaining handlers still run.
                handler = handlerClass.getConstructor(DataObject.class).newInstance(beanDO);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
                continue;
            }
            try {
                LOGGER.fine("Before event handler :: forEvent");
                // The matched row is captured here so the transaction callbacks below can use it.
                final Row filterRow = handler.forEvent(prequest);
                LOGGER.fine("after event handler :: forEvent");
                if (handler.hasReaction()) {
                    TransactionManager transactionManager = DataAccess.getTransactionManager();
                    if (transactionManager == null) {
                        // Thrown when there is no transaction manager, but the outer catch only
                        // logs it, so the request goes on without the reaction.
                        throw new IllegalStateException("Event reaction on-commit can only be used if a transaction is associated with it.");
                    }
                    transactionManager.getTransaction().registerSynchronization(new Synchronization() {
                        // Stays -1 if reactOnPreCommit throws, and reactOnCommit then receives -1.
                        Integer ackOffset = -1;
                        
                        @Override
                        public void beforeCompletion() {
                            try {
                                // Runs before the transaction completes; any failure is only
                                // logged, so it does not stop the commit.
                                this.ackOffset = handler.reactOnPreCommit(prequest, filterRow);
                            }
                            catch(Exception plm) {
                            	LOGGER.log(Level.SEVERE, "Unable to punch data in precommit :: SASDataEventInterceptor", plm);
                            }
                        }

                        @Override
                        public void afterCompletion(int status) {
                        	// Runs on the common ForkJoinPool, so the completion thread is not
                        	// held; statuses other than committed or rolled back trigger nothing.
                        	ForkJoinPool.commonPool().execute(() -> {
                            try {
                                switch (status) {
                                    case Status.STATUS_COMMITTED: {
                                        handler.reactOnCommit(this.ackOffset, filterRow);
                                        break;
                                    }
                                    case Status.STATUS_ROLLEDBACK: {
                                        handler.reactOnRollback();
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                LOGGER.log(Level.WARNING, e1.getMessage(), e1);
                            }
                        });
                        }
                       
                    });
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Runs as soon as this iteration ends, which is before the registered callbacks
                // use the same handler at transaction completion.
                handler.cleanup();
            }
        }
        return pi.process(prequest);
    }
}
