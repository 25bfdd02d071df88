// Stand-in for the runtime-permission library: checks the added permissions and reports
// onGranted when the app holds them all, onDenied otherwise.
package lib.permission.runtime.builder;

import android.app.Activity;
import android.content.pm.PackageManager;

import lib.permission.runtime.DeniedResult;
import lib.permission.runtime.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
	private final Activity mActivity;
	private final List<String> mPermissions = new ArrayList<String>();

	public PermissionRequest(Activity activity) {
		mActivity = activity;
	}

	public void addPermission(String permission) {
		mPermissions.add(permission);
	}

	public void request(int requestCode, PermissionCallback callback) {
		for (String permission : mPermissions) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				callback.onDenied(new DeniedResult());
				return;
			}
		}
		callback.onGranted();
	}
}
