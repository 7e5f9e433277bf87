package pl.tallatix.mwd.util.permission;

/**
 * Thrown when a permission result's request code matches no pending request.
 */
public class UnknownPermissionRequestException extends Exception {

    public UnknownPermissionRequestException(String message) {
        super(message);
    }
}
