// Stand-in for the persistence framework's QueryUtil: only the members this code calls.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Criteria;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Query helpers: template variables ${NAME} in the values of a criteria. */
public class QueryUtil {
    private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(\\w+)\\}");

    /** A copy of the criteria whose text values have each ${NAME} of the map replaced by its value (names not in the map stay). */
    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map values) {
        if (criteria == null) {
            return null;
        }
        if (criteria.isNegated()) {
            return getTemplateReplacedCriteria(criteria.getLeftCriteria(), values).negate();
        }
        if (criteria.getLeftCriteria() != null) {
            Criteria left = getTemplateReplacedCriteria(criteria.getLeftCriteria(), values);
            Criteria right = getTemplateReplacedCriteria(criteria.getRightCriteria(), values);
            return criteria.isOr() ? left.or(right) : left.and(right);
        }
        Object value = criteria.getValue();
        if (value instanceof String) {
            Matcher matcher = TEMPLATE.matcher((String) value);
            StringBuffer replaced = new StringBuffer();
            while (matcher.find()) {
                Object with = values.containsKey(matcher.group(1)) ? values.get(matcher.group(1)) : matcher.group();
                matcher.appendReplacement(replaced, Matcher.quoteReplacement(String.valueOf(with)));
            }
            matcher.appendTail(replaced);
            value = replaced.toString();
        }
        return new Criteria(criteria.getColumn(), value, criteria.getComparator(), criteria.isCaseSensitive());
    }
}
