/*
 * Pairs one permission and request code with the callbacks to run on grant or denial, built
 * through the nested Builder. PermissionsUtil stores it by request code, calls performRequest to
 * show the system prompt, then calls onPermissionGranted or onPermissionDenied once the result
 * arrives.
 */
package pl.tallatix.mwd.util.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public final class PermissionRequest {
	private int requestCode;
	private Permission permission;
	private PermissionGrantedListener grantedListener;
	private PermissionDeniedListener deniedListener;
	
	private PermissionRequest(int requestCode, Permission permission) {
		this.requestCode = requestCode;
		this.permission = permission;
		// Starts with the do-nothing listeners, so callbacks are never null unless null is passed
		// to the builder.
		this.grantedListener = PermissionGrantedListener.NULL;
		this.deniedListener = PermissionDeniedListener.NULL;
	}

	// package level access
	int getRequestCode() {
		return this.requestCode;
	}
	
	// package level access
	Permission getPermission() {
		return permission;
	}
	
	// package level access
	void onPermissionGranted() {
		grantedListener.onPermissionGranted();
	}
	
	// package level access
	void onPermissionDenied() {
		deniedListener.onPermissionDenied();
	}
	
	// package level access
	void performRequest(Activity activity) {
		// Only one permission goes into each system request; the result handler in PermissionsUtil
		// rejects more than one.
		String[] permissions = new String[] {permission.asAndroidPermission};
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	// package level access
	void performRequest(Fragment fragment) {
		String[] permissions = new String[] {permission.asAndroidPermission};
		fragment.requestPermissions(permissions, requestCode);
	}
	
	@Override
	public String toString() {
		return "PermissionRequest{requestCode=" + requestCode + ", permission=" + permission+ "}";
	}
	
	/**
	 * A builder for the {@link PermissionRequest} object.
	 */
	public static class Builder {
		/**
		 * The builder fills one instance in place; build returns that same object, so later
		 * builder calls still change it.
		 */
		private PermissionRequest instance;
		
		public Builder(int requestCode, Permission permission) {
			instance = new PermissionRequest(requestCode, permission);
		}
		
		public Builder onGranted(PermissionGrantedListener grantedListener) {
			instance.grantedListener = grantedListener;
			return this;
		}
		
		public Builder onDenied(PermissionDeniedListener deniedListener) {
			instance.deniedListener = deniedListener;
			return this;
		}
		
		public PermissionRequest build() {
			return instance;
		}
		
	}

}
