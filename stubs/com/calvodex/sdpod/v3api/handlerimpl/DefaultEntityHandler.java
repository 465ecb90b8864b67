// Stand-in for the help desk platform's V3 default handler of an entity: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The handler of one entity (made with it from conf/v3-entities.json): the framework's work for
 * the entity, its bean by id (get), and the ${entity.field} placeholders of a text filled from
 * a bean (replaceVariables).
 */
public class DefaultEntityHandler extends com.calvodex.sdpod.v3api.handler.DefaultEntityHandler {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_]+)\\.([A-Za-z0-9_.]+)\\}");
    protected final Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** The bean of the id, as a read answers it before the transformer. */
    public EntityBeanObject get(Long id) throws Exception {
        return convertToJSON(new APIRequest(entity, id, EntityOperation.GET, null, null, null), readRows(entity, id));
    }

    /**
     * The text with each ${entity.path} of this entity replaced by the bean's value at that path
     * (a.b reads b of the object a; display_value of a plain value is the value). A path the
     * bean does not hold is replaced by "" when removeUnresolved, else kept.
     */
    public String replaceVariables(Long id, String data, EntityBeanObject bean, boolean removeUnresolved) throws Exception {
        Matcher matcher = PLACEHOLDER.matcher(data);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object value = matcher.group(1).equals(entity.getName()) ? valueAt(bean, matcher.group(2)) : null;
            String replacement = (value != null) ? value.toString() : removeUnresolved && matcher.group(1).equals(entity.getName()) ? "" : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static Object valueAt(JSONObject bean, String path) {
        Object value = bean;
        for (String part : path.split("\\.")) {
            if (value instanceof JSONObject && ((JSONObject) value).has(part)) {
                value = ((JSONObject) value).get(part);
            } else if (!"display_value".equals(part) || value instanceof JSONObject) {
                return null;
            }
        }
        return (value == JSONObject.NULL) ? null : value;
    }
}
