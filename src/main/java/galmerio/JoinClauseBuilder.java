/*
 * Renders every join entry as "LEFT JOIN table ON condition " with a trailing space, in the map's
 * iteration order; no entries yield an empty string, and keys and values are inserted as raw text.
 */
package galmerio;

import java.util.Map;

/**
 * Generates SQL JOIN clauses from {@link QueryBuilder#joins join} entries.
 */
public class JoinClauseBuilder extends QueryBuilder {

    @Override
    protected String buildJoinClause() {
        StringBuilder clause = new StringBuilder();

        if (joins.size() == 0) {
            return clause.toString();
        }

        for (Map.Entry<String, String> join : joins.entrySet()) {
            clause.append("LEFT JOIN ");
            clause.append(join.getKey());
            clause.append(" ON ");
            clause.append(join.getValue());
            clause.append(' ');
        }

        return clause.toString();
    }
}
