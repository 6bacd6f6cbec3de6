/*
 * Adds per-entity binding to SharedSqlStatement. The statement comes from acquire, which compiles
 * createQuery's SQL, so bind must fill every placeholder that SQL declares before the statement
 * runs.
 */
package persistence;

import statements.SqlStatement;

/**
 * A statement that writes one entity, whose fields bind fills in. kind is 1 for an insert and 0
 * for a delete; the DAO runs the matching execute itself.
 */
public abstract class EntityWriter<T> extends SharedSqlStatement {
    public EntityWriter(SqlDatabase database, int kind) {
        super(database);
    }

    public abstract void bind(SqlStatement statement, T entity);
}
