/*
 * Forwards permission checks and requests to the activity's own runtime-permission methods; the
 * request result arrives in the activity's onRequestPermissionsResult under the given code.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

// API 23+ 的运行时权限调用。
public final class PermissionCompat {

    /** 检查权限。 */
    public static int checkSelfPermission(MainActivity activity, String perm) {
        return activity.checkSelfPermission(perm);
    }

    /** 申请权限。 */
    public static void requestPermissions(MainActivity activity, String[] perms, int code) {
        activity.requestPermissions(perms, code);
    }
}
