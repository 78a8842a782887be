package galmerio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds "SELECT columns FROM table joins WHERE clause AND clause ... suffix". Subclasses write the
 * join part from the joins map (table name to ON condition).
 */
public abstract class QueryBuilder {

    protected ArrayList columns = new ArrayList();
    protected ArrayList tables = new ArrayList();
    protected HashMap<String, String> joins = new HashMap<String, String>();
    protected ArrayList whereClauses = new ArrayList();
    protected String suffix;

    protected abstract String buildJoinClause();

    public void setColumns(ArrayList columns) {
        this.columns = columns;
    }

    public void setTable(String table) {
        this.tables = new ArrayList();
        this.tables.add(table);
    }

    public void setJoins(HashMap joins) {
        this.joins = joins;
    }

    public HashMap<String, String> getJoins() {
        return joins;
    }

    public void setWhereClauses(ArrayList whereClauses) {
        this.whereClauses = whereClauses;
    }

    public void addWhere(String clause) {
        this.whereClauses.add(clause);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSql() {
        return buildSql(false);
    }

    /**
     * distinct adds DISTINCT to the SELECT.
     */
    public String buildSql(boolean distinct) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(DbOps.joinNonEmpty(columns, ",", false));
        sql.append(" FROM ");
        sql.append(DbOps.joinNonEmpty(tables, ",", false));
        sql.append(' ');
        sql.append(buildJoinClause());
        if (whereClauses != null && !whereClauses.isEmpty()) {
            sql.append(" WHERE ");
            sql.append(DbOps.joinNonEmpty(whereClauses, " AND ", false));
        }
        if (suffix != null) {
            sql.append(' ');
            sql.append(suffix);
        }
        return sql.toString();
    }

    /**
     * The lists and the join map are copied, so changing them leaves the other builder intact.
     */
    protected void copyFrom(QueryBuilder other) {
        this.columns = new ArrayList(other.columns);
        this.tables = new ArrayList(other.tables);
        this.joins = new HashMap<String, String>(other.joins);
        this.whereClauses = other.whereClauses == null ? null : new ArrayList(other.whereClauses);
        this.suffix = other.suffix;
    }
}
