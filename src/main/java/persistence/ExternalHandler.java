package persistence;

/** An open helper of this type is not supported by the playlist database's provider. */
public interface ExternalHandler {
}
