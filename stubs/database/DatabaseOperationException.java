// Stand-in for Firebase's DatabaseException.
package database;

public class DatabaseOperationException extends RuntimeException {
    public DatabaseOperationException(String message) {
        super(message);
    }
}
