// Stand-in for the runtime-permission library: handed to onDenied when a permission is not held.
package lib.permission.runtime;

public class DeniedResult {
}
