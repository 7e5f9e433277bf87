/*
 * Maps each app permission to the Android permission string that requests and result checks
 * compare against.
 */
package pl.tallatix.mwd.util.permission;

public enum Permission {
	READ_WRITE_FILE("android.permission.WRITE_EXTERNAL_STORAGE");
	
	public final String asAndroidPermission;
	
	Permission(String asAndroidPermission) {
		this.asAndroidPermission = asAndroidPermission;
	}
	
	@Override
	public String toString() {
		// Shows both names, for example
		// READ_WRITE_FILE(android.permission.WRITE_EXTERNAL_STORAGE).
		return name() + "(" + asAndroidPermission + ")";
	}
	
	public boolean matchesAndroidPermission(String permission) {
		return this.asAndroidPermission.equals(permission);
	}
}
