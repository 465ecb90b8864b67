// Stand-in for the persistence framework's PersistenceInterceptor: only the members this code calls.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** A link of the chain that every add and update passes through before its rows are written. */
public interface PersistenceInterceptor {
    Object process(PersistenceRequest request) throws DataAccessException;

    void setNextInterceptor(PersistenceInterceptor next);

    String getInterceptorName();

    void setBeanConfiguration(DataObject beanDO) throws DataAccessException;

    void cleanup();
}
