// Stand-in for the runtime-permission library: the outcome of a permission request.
package lib.permission.runtime;

public interface PermissionCallback {
	void onGranted();

	void onDenied(DeniedResult result);
}
