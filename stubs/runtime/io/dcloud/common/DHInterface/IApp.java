// Stand-in for the app runtime's app, which hands on system events: the runtime is not rebuilt here.
package io.dcloud.common.DHInterface;

public interface IApp {

    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

    void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
