// Stand-in for the help desk platform's V3 API search Rule: only the members this code calls.
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/** A parsed search_criteria: the criteria it stands for (null when it has no condition). */
public class Rule {
    private final Criteria criteria;

    public Rule(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
