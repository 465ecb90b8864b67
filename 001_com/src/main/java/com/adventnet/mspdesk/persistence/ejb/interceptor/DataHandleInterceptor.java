/*
 * Runs create and modify requests through DataObjectHandler, then rebuilds the Operation context,
 * keeping its COMMENT_INFO message and saved DataObject. Every request, handled or not, is then
 * checked by CSRFDetectionUtil, which records any violation against the request's tables and
 * operation type. The request then passes to the interceptor set through setNextInterceptor.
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
     * Next link in the chain. It has to be set through setNextInterceptor before process is
     * called, because process always ends by delegating to it.
     */
    PersistenceInterceptor nextPI = null;
    private static final String CLASS_NAME = DataHandleInterceptor.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    
    public String getInterceptorName() {
        return "DataHandleInterceptor";
    }
    
    public void setBeanConfiguration(DataObject beanDO)throws DataAccessException{
        
    }
        
    @Override
    public Object process(PersistenceRequest prequest) throws DataAccessException {
        
        logger.log(Level.FINER,"delegating to next interceptor in basepersistenceinterceptor ... ");
        // Code 600 is handled as a create and 601 as a modify, each cast to its matching request
        // class. Other codes skip straight to the CSRF check.
        if(prequest.getOperationType() == 600) {
            CreatePersistenceRequest request = (CreatePersistenceRequest)prequest;
            DataObject dobject = request.getDataObject();
            try {
                // Saved before the handler runs, so the same object can be put back on Operation
                // after the context is cleared and restarted below.
                DataObject notifyDO=Operation.getDataObject();
                logger.log(Level.FINE,"The dataobject before handling is:"+dobject);                

                dobject = DataObjectHandler.getInstance().getUpdatedDOForCreate(dobject);
                
                // Only COMMENT_INFO carries over the reset: it is read here, Operation is cleared
                // and started again, and the value is added back only if it was present.
                Map message = Operation.getMessageProperties();
                String commentMsg = null;
                if(message!=null) {
                    commentMsg = (String)message.get("COMMENT_INFO");
                }
                Operation.clear();
                Operation.start();
                if(commentMsg!=null) {
                    Operation.addMessageProperty("COMMENT_INFO",commentMsg);
                }
                
                Operation.setDataObject((WritableDataObject)notifyDO);

                logger.log(Level.FINE,"The dataobject after handling is:"+dobject);
                logger.log(Level.FINE,"The dataobject after handling for resources is:"+dobject);
            }catch (DuplicateNameException dnException){
                throw (new DataAccessException("DuplicateNameException ",dnException));
            }catch(Exception ex) {
                logger.log(Level.FINE,"The dataobject resulted in error:"+dobject);
                ex.printStackTrace();
            }
            
        }
        else if(prequest.getOperationType() == 601) {
            ModifyPersistenceRequest request = (ModifyPersistenceRequest)prequest;
            DataObject dobject = request.getDataObject();
            try {
                logger.log(Level.FINE,"The dataobject before handling in modify is:"+dobject);
                // A null DataObject skips both the handler and the context reset. Here every
                // exception, duplicate names included, is only printed.
                if(dobject != null) {
                    DataObject notifyDO = Operation.getDataObject();//To get notify update value from the copy of original DO
                    
                    dobject = DataObjectHandler.getInstance().getUpdatedDOForUpdate(dobject);
                    
                    Map message = Operation.getMessageProperties();
                    String commentMsg = null;
                    if(message!=null) {
                        commentMsg = (String)message.get("COMMENT_INFO");
                    }
                    Operation.clear();
                    Operation.start();
                    if(commentMsg!=null) {
                        Operation.addMessageProperty("COMMENT_INFO",commentMsg);
                    }
                    //To get notify update value from the copy of original DO
                    Operation.setDataObject((WritableDataObject)notifyDO);
                }
                
                logger.log(Level.FINE,"The dataobject after handling for resources is:"+dobject);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        /**
         * Record CSRF Violation
         */
        boolean hasViolation = CSRFDetectionUtil.getInstance().checkForViolation(prequest);
        // Runs for every operation type, after any create or modify handling. A violation is
        // recorded with the request's table list, its operation type and the flag true.
        if(hasViolation)
        {
        	 CSRFDetectionUtil.getInstance().recordDBModification(prequest.getTableList(),prequest.getOperationType(),true);
        }
        return nextPI.process(prequest);
    }                 
            
    public void setNextInterceptor(PersistenceInterceptor pi) {
        nextPI = pi;
    }
    
    public  void cleanup() {
        logger.log(Level.FINER,"Clean up not implemented in DataHandleInterceptor");
        
    }
}
