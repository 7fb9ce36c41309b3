// Stand-in for the app runtime's system event listener: the runtime is not rebuilt here.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {

    enum SysEventType {
        onResume,
        onRequestPermissionsResult
    }

    boolean onExecute(SysEventType pEventType, Object pArgs);
}
