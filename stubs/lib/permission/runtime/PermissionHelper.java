// Stand-in for the runtime-permission library: PermissionHelper.with(activity) starts a request.
package lib.permission.runtime;

import android.app.Activity;

import lib.permission.runtime.builder.PermissionRequest;

public class PermissionHelper {
	public static PermissionRequest with(Activity activity) {
		return new PermissionRequest(activity);
	}
}
