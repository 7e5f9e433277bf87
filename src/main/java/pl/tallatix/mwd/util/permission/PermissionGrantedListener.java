/*
 * Callback run once a permission is granted; NULL does nothing.
 */
package pl.tallatix.mwd.util.permission;

public interface PermissionGrantedListener {
    PermissionGrantedListener NULL = () -> {};

    void onPermissionGranted();
}
