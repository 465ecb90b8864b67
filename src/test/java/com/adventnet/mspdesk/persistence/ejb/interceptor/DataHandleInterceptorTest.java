/*
 * Writes a persistence.conf and a data-handlers.xml into a temporary home before any test and
 * points server.home at it. The chain listed there puts DataHandleInterceptor first and Probe
 * second, and RuleNames is given as the handler of RuleData. Each DataAccess add or update of a
 * RuleData row then passes through the interceptor and RuleNames before Probe. Probe copies the
 * operation's message properties and data object into static fields that the tests read right
 * after the call. Each later write overwrites those fields, so an assertion has to follow the call
 * it checks. restore puts server.home back and clears the thread-local context.
 */
package com.adventnet.mspdesk.persistence.ejb.interceptor;

import static com.adventnet.mspdesk.server.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.exception.DuplicateNameException;
import com.adventnet.mspdesk.persistence.DataRow;
import com.adventnet.mspdesk.persistence.MultiValueCustomHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataHandleInterceptor in the chain of a server home's conf/persistence.conf, before a probe link, with a handler of RuleData that this test gives. */
class DataHandleInterceptorTest {
    @TempDir
    static Path home;
    /**
     * Holds the value read before useHome changes server.home, so restore can put it back.
     */
    static String savedHome;
    /**
     * A copy taken by Probe, so later changes to the operation's own map do not alter what the
     * test compares.
     */
    static Map seenProperties;
    static DataObject seenDataObject;

    /** Adds message properties, and refuses the rule names "taken" (a duplicate) and "broken". */
    public static class RuleNames implements MultiValueCustomHandler {
        /**
         * Adds two message properties on every call. The tests expect only COMMENT_INFO to reach
         * Probe, with the value "checked " plus the operation name, e.g. "checked insert".
         */
        public void handleDataObject(DataObject dObj, DataRow dataRow, String tblName, String operation) throws Exception {
            Operation.addMessageProperty("COMMENT_INFO", "checked " + operation);
            Operation.addMessageProperty("OTHER", "dropped");
            // Takes the RuleData row from the data object; rule always adds exactly one.
            String name = (String) dObj.getRow("RuleData").get("RULENAME");
            if ("taken".equals(name)) {
                // The tests expect this exception to stop the write; the IllegalStateException
                // below does not.
                throw new DuplicateNameException(name);
            }
            if ("broken".equals(name)) {
                throw new IllegalStateException(name);
            }
        }
    }

    /** The link after DataHandleInterceptor: notes the operation it is handed. */
    public static class Probe implements PersistenceInterceptor {
        PersistenceInterceptor next;

        public Object process(PersistenceRequest request) throws DataAccessException {
            seenProperties = new HashMap(Operation.getMessageProperties());
            seenDataObject = Operation.getDataObject();
            // Forwards to the interceptor given to setNextInterceptor, so the write goes on down
            // the chain after the probe has taken its notes.
            return next.process(request);
        }

        public void setNextInterceptor(PersistenceInterceptor next) {
            this.next = next;
        }

        public String getInterceptorName() {
            return "Probe";
        }

        public void setBeanConfiguration(DataObject beanDO) {
        }

        public void cleanup() {
        }
    }

    @BeforeAll
    static void useHome() throws Exception {
        savedHome = System.getProperty("server.home");
        Path conf = Files.createDirectories(home.resolve("conf"));
        // The order of the list matters: with DataHandleInterceptor first, Probe sees the
        // operation after the handler has run.
        Files.writeString(conf.resolve("persistence.conf"), "interceptors=" + DataHandleInterceptor.class.getName() + "," + Probe.class.getName() + "\n");
        Files.writeString(conf.resolve("data-handlers.xml"), "<data-handlers><table name=\"RuleData\" handler=\"" + RuleNames.class.getName() + "\"/></data-handlers>");
        System.setProperty("server.home", home.toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("server.home", savedHome);
        // Clears any request context left on this thread, so nothing set here reaches later test
        // classes.
        MSPThreadLocal.set(null);
    }

    /**
     * Builds a data object holding one RuleData row and adds it. The row is returned because the
     * tests read the RULEID that the add fills in on it.
     */
    static Row rule(String name) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("RuleData");
        row.set("RULENAME", name);
        dobj.addRow(row);
        DataAccess.add(dobj);
        return row;
    }

    @Test
    void afterTheHandlersTheOperationKeepsOnlyItsCommentAndDataObject() throws Exception {
        Row row = rule("kept");
        // RuleNames also added OTHER, but only COMMENT_INFO is still there when Probe runs.
        assertEquals(Map.of("COMMENT_INFO", "checked insert"), seenProperties);
        assertSame(row, seenDataObject.getRow("RuleData"));
        // Reads the stored row back by the id from the add, so the update works on a data object
        // loaded from the database.
        DataObject stored = DataAccess.get("RuleData", new Criteria(Column.getColumn("RuleData", "RULEID"), row.get("RULEID"), Criteria.EQUAL));
        stored.getRow("RuleData").set("RULENAME", "kept too");
        DataAccess.update(stored);
        assertEquals(Map.of("COMMENT_INFO", "checked update"), seenProperties);
        // On an update, Probe sees the very data object passed to DataAccess.update.
        assertSame(stored, seenDataObject);
    }

    @Test
    void aDuplicateNameStopsTheAddButOtherHandlerErrorsDoNot() throws Exception {
        // The DuplicateNameException reaches the caller wrapped as a DataAccessException, and no
        // row is stored. The IllegalStateException for "broken" does not surface, and that row is
        // stored.
        assertThrows(DataAccessException.class, () -> rule("taken"));
        Row broken = rule("broken");
        assertEquals(List.of(List.of("broken")), rows("SELECT RULENAME FROM RuleData WHERE RULEID = ?", broken.get("RULEID")));
        assertTrue(rows("SELECT RULENAME FROM RuleData WHERE RULENAME = 'taken'").isEmpty());
    }

    @Test
    void onlyWritesMadeWhileAGetRequestRunsAreRecordedAsCsrfViolations() throws Exception {
        List<LogRecord> recorded = new ArrayList<>();
        // Collects every record logged through CSRFDetectionUtil's logger while this test runs.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                recorded.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(CSRFDetectionUtil.class.getName()).addHandler(handler);
        HttpServletRequest request = mock(HttpServletRequest.class);
        HashMap context = new HashMap();
        // The mocked request reaches the write path through the thread-local context. Its
        // getMethod answer is stubbed before each add, so the same kind of write is tried under a
        // POST and then under a GET.
        context.put("15", request);
        MSPThreadLocal.set(context);
        try {
            when(request.getMethod()).thenReturn("POST");
            rule("posted");
            assertTrue(recorded.isEmpty());
            when(request.getMethod()).thenReturn("GET");
            rule("got");
            // Exactly one record, from the add made under the GET; the POST add logged nothing.
            assertEquals(1, recorded.size());
            assertEquals(600, recorded.get(0).getParameters()[0]);
        } finally {
            // Removes the handler and clears the context even when an assertion fails, so later
            // writes neither log into this list nor see the mocked request.
            Logger.getLogger(CSRFDetectionUtil.class.getName()).removeHandler(handler);
            MSPThreadLocal.set(null);
        }
    }
}
