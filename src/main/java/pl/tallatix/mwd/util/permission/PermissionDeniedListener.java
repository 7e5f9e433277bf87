/*
 * Callback run when a requested permission is refused; NULL does nothing.
 */
package pl.tallatix.mwd.util.permission;

public interface PermissionDeniedListener {
    PermissionDeniedListener NULL = () -> {};

    void onPermissionDenied();
}
