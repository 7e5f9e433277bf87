/*
 * Checks runtime permissions and routes the system's answer back to the matching request's
 * callbacks. checkPermission runs the granted callback at once when the permission is already
 * held; otherwise it stores the request under its request code and asks the system through the
 * activity or fragment. The host must pass its permission result to
 * tryHandleRequestPermissionResult, which looks the request up by code, runs the granted or denied
 * callback, and drops it. cleanup forgets all pending requests and asked permissions.
 */
package pl.tallatix.mwd.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionsUtil {
    private Context context;
    private Set<Permission> askedPermissions;
    /**
     * Pending requests keyed by request code; a second request with the same code replaces the
     * first.
     */
    private SparseArrayCompat<PermissionRequest> permissionRequests;

    public PermissionsUtil(Context context) {
        this.context = context;
        this.askedPermissions = new HashSet<>();
        this.permissionRequests = new SparseArrayCompat<>();
    }

    public boolean hasPermissionGranted(Permission permission) {
        return ContextCompat.checkSelfPermission(context, permission.asAndroidPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermission(Activity ctx, PermissionRequest request) {
        if (hasPermissionGranted(request.getPermission())) {
            request.onPermissionGranted();
            return;
        }

        // Saved before the prompt so the result callback can find the request by its code.
        saveRequest(request);
        request.performRequest(ctx);
        askedPermissions.add(request.getPermission());
    }

    public void checkPermission(Fragment ctx, PermissionRequest request) {
        if (hasPermissionGranted(request.getPermission())) {
            request.onPermissionGranted();
            return;
        }

        saveRequest(request);
        request.performRequest(ctx);
        askedPermissions.add(request.getPermission());
    }

    public void cleanup() {
        askedPermissions.clear();
        permissionRequests.clear();
    }

    public void tryHandleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws UnknownPermissionRequestException {
        // Only single-permission results are handled; more than one throws before any lookup.
        if (permissions.length > 1) {
            String errorMessage = String.format("Handling multiple permissions at once is not currently supported. Got: %s",
                    Arrays.toString(permissions));
            throw new UnsupportedOperationException(errorMessage);
        }

        // Throws UnknownPermissionRequestException if no request is pending for this code, for
        // example after cleanup or a repeated result.
        PermissionRequest permissionRequest = findByRequestCode(requestCode);

        try {
            Permission permission = permissionRequest.getPermission();

            // Empty arrays return without any callback, though the finally block still removes the
            // request.
            if (permissions.length == 0 || grantResults.length == 0) {
                // If user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                return;
            }

            String androidPermission = permissions[0];
            int grantResult = grantResults[0];
            // A result for a different permission than the one stored under this code throws, and
            // the request is still removed.
            if (!permission.matchesAndroidPermission(androidPermission)) {
                String message = String.format("For request code %s, expected '%s'. Got '%s'. It should never happen.",
                        requestCode, permission.asAndroidPermission, permissions[0]);
                throw new IllegalStateException(message);
            }

            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionRequest.onPermissionGranted();
            } else {
                permissionRequest.onPermissionDenied();
            }
        } finally {
            // Runs on every path after the lookup, so each stored request is handled at most once.
            deleteRequest(permissionRequest);
        }
    }

    @NonNull
    private PermissionRequest findByRequestCode(int requestCode) throws UnknownPermissionRequestException {
        PermissionRequest permissionRequest = permissionRequests.get(requestCode);
        if (permissionRequest == null) {
            throw new UnknownPermissionRequestException(String.format("Could not find permission request with request code = '%s'", requestCode));
        }
        return permissionRequest;
    }

    private void saveRequest(PermissionRequest request) {
        permissionRequests.put(request.getRequestCode(), request);
    }

    private void deleteRequest(PermissionRequest permissionRequest) {
        permissionRequests.delete(permissionRequest.getRequestCode());
    }
}
