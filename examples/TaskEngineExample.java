import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Does the task engine's part: creates the task class that conf/task-engine.conf names for the
 * template (default CMDBPostMigrationTemplate) and runs it once; with a table, the task's input
 * (user object) is the rows of that table, as the code that schedules the task hands them; a
 * JSON object given instead is the input itself (RecalculateCostTemplate: {"contractId", "planType", "initiator_id"}).
 * Run from server/bin: java -cp ... -Dserver.home=.. TaskEngineExample [template [table | json]]
 */
public class TaskEngineExample {
    public static void main(String[] args) throws Exception {
        String template = (args.length > 0) ? args[0] : "CMDBPostMigrationTemplate";
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/task-engine.conf"))) {
            conf.load(in);
        }
        String className = conf.getProperty("task." + template);
        if (className == null) {
            throw new IllegalArgumentException("No task " + template + " in conf/task-engine.conf");
        }
        Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
        Object input = (args.length < 2) ? null : args[1].startsWith("{") ? new org.json.JSONObject(args[1]) : com.adventnet.persistence.DataAccess.get(args[1], (com.adventnet.ds.query.Criteria) null);
        task.executeTask((input == null) ? new TaskContext() : new TaskContext(input));
        System.out.println(template + ": " + className + " ran");
    }
}
