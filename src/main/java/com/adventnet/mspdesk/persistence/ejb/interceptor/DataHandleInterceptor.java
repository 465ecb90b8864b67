/*
 * Prepares create (type 600) and modify (type 601) persistence requests before passing them down
 * an interceptor chain. For these two types it runs the request's data object through the
 * DataObjectHandler singleton, then clears and restarts Operation, restoring only the COMMENT_INFO
 * message property and the data object Operation held beforehand. Every request, whatever its
 * type, then goes through the CSRF violation check and is handed to the next interceptor, whose
 * result is returned.
 */
package com.adventnet.mspdesk.persistence.ejb.interceptor;

import com.adventnet.mspdesk.exception.DuplicateNameException;
import com.adventnet.mspdesk.util.DataObjectHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.internal.Operation;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataHandleInterceptor implements PersistenceInterceptor {

    /**
     * Set through setNextInterceptor and called unconditionally at the end of process, so it must
     * be set before the first request or process throws a NullPointerException.
     */
    PersistenceInterceptor nextPI = null; // Successors

    private static final String CLASS_NAME = DataHandleInterceptor.class.getName();

    private static Logger logger = Logger.getLogger(CLASS_NAME);

    public String getInterceptorName() {
        return "DataHandleInterceptor";
    }

    @Override
    public Object process(PersistenceRequest prequest) throws DataAccessException {
        logger.log(Level.FINER, "delegating to next interceptor in basepersistenceinterceptor ... ");

        // 600: create operation
        if (prequest.getOperationType() == 600)
        {
            // The cast relies on type 600 always arriving as a CreatePersistenceRequest; any other
            // class throws ClassCastException here, outside the try block.
            CreatePersistenceRequest request = (CreatePersistenceRequest)prequest;
            DataObject dobject = request.getDataObject();

            try
            {
                // Read before the handler runs so that it can be put back after Operation is
                // cleared and restarted below.
                DataObject notifyDO = Operation.getDataObject();

                logger.log(Level.FINE, "The dataobject before handling is:"+dobject);
                dobject = DataObjectHandler.getInstance().getUpdatedDOForCreate(dobject);
                
                // COMMENT_INFO is the only message property carried across the reset; every other
                // property is lost.
                Map message = Operation.getMessageProperties();
                String commentMsg = null;
                if(message !=null) {
                    commentMsg = (String) message.get("COMMENT_INFO");
                }
                // Clear must come before start and before the property and data object are
                // restored; clearing later would wipe what was just put back.
                Operation.clear();
                Operation.start();
                if(commentMsg != null){
                    Operation.addMessageProperty("COMMENT_INFO", commentMsg);
                }

                // Casting null is allowed, but a non-writable data object throws
                // ClassCastException, which the general catch below only logs and prints.
                Operation.setDataObject((WritableDataObject) notifyDO);

                logger.log(Level.FINE, "The dataobject after handling is:"+dobject);
                logger.log(Level.FINE, "The dataobject after handling for resources is:"+dobject);
            }
            catch(DuplicateNameException dnException)
            {
            	throw new DataAccessException("DuplicateNameException ",dnException);
            }
            catch (Exception ex)
            {
               logger.log(Level.FINE, "The dataobject resulted in error:"+dobject);
               ex.printStackTrace();
            }
        }
        // 601: modify operation
        else if (prequest.getOperationType() == 601)
        {
            ModifyPersistenceRequest request = (ModifyPersistenceRequest)prequest;
            DataObject dobject = request.getDataObject();

            try
            {
                logger.log(Level.FINE, "The dataobject before handling in modify is:"+dobject);
                // A null data object skips both the handler and the Operation reset, so only the
                // logging runs.
                if(dobject != null)
                {
                    DataObject notifyDO = Operation.getDataObject();
                    dobject = DataObjectHandler.getInstance().getUpdatedDOForUpdate(dobject);
                    
                    Map message = Operation.getMessageProperties();
                    String commentMsg = null;
                    if(message !=null) {
                        commentMsg = (String) message.get("COMMENT_INFO");
                    }
                    Operation.clear();
                    Operation.start();
                    if(commentMsg != null){
                        Operation.addMessageProperty("COMMENT_INFO", commentMsg);
                    }
                    
                    Operation.setDataObject((WritableDataObject) notifyDO);
                }
                logger.log(Level.FINE, "The dataobject after handling for resources is:"+dobject);
            }
            catch(Exception ex)
            {
                // Unlike create, no exception here stops the request, duplicate names included.
                ex.printStackTrace();
            }
        }

        // Checked for every operation type, before delegating, so a violation is logged even when
        // a later interceptor throws.
        if (CSRFDetectionUtil.getInstance().checkForViolation(prequest)) {
            CSRFDetectionUtil.getInstance().recordDBModification(prequest.getTableList(), prequest.getOperationType(), true);
        }
        return nextPI.process(prequest);
    }

    public void setNextInterceptor(PersistenceInterceptor pi) {
        nextPI = pi;
    }

    public void setBeanConfiguration(DataObject beanDO)
            throws DataAccessException {
    }

    /**
     * Holds no resources, so cleanup only logs.
     */
    public void cleanup() {
        logger.log(Level.FINER, "Clean up not implemented in DataHandleInterceptor");
    }
}
