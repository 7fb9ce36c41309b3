/*
 * Asks the user for runtime permissions through the runtime host. If every permission is already
 * held it answers at once. Otherwise it shows the tip, registers a one-shot listener for the
 * result on the app, and only then starts the request, so the answer cannot arrive before anyone
 * listens.
 */
package ugen.net.checkpermission.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;

public class PermissionRequestUtil {

    public static final String TAG = "PermissionRequestUtil";
    /**
     * The listener acts only on results that carry this code.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Answers at once when every permission is granted; otherwise shows the tip, asks the user, and
     * answers when the runtime hands on the result.
     */
    public static void requestPermission(IWebview pWebview, final String[] permissions, String tip,
                                         final PermissionCallback callback) {
        Activity activity = pWebview.getActivity();
        // Starts true and ANDs in each check, so an empty array counts as granted.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onSuccessCallback();
            return;
        }
        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
        final IApp iApp = pWebview.obtainFrameView().obtainApp();
        iApp.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                Object[] args = (Object[]) pArgs;
                // Other events and other request codes pass through untouched.
                if (SysEventType.onRequestPermissionsResult != pEventType
                    || (int) args[0] != REQUEST_CODE) {
                    return false;
                }
                // The listener unregisters on its own result, so a later request is not answered
                // through this callback too.
                iApp.unregisterSysEventListener(this, SysEventType.onRequestPermissionsResult);
                // A single refused permission fails the whole request; success needs every result
                // granted.
                for (int result : (int[]) args[2]) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "permission refused");
                        callback.onErrorCallback();
                        return false;
                    }
                }
                callback.onSuccessCallback();
                return false;
            }
        }, ISysEventListener.SysEventType.onRequestPermissionsResult);
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    public interface PermissionCallback {

        void onSuccessCallback();

        void onErrorCallback();
    }
}
