/*
 * Gives an open helper a public slot for the DatabaseConfig it was built from.
 */
package persistence;

/** An open helper of this type is handed the database's config. */
public class ConfigReceiver {
    public DatabaseConfig config;
}
