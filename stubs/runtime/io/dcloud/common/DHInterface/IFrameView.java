// Stand-in for the app runtime's frame of a webview: the runtime is a host program, not rebuilt here.
package io.dcloud.common.DHInterface;

public interface IFrameView {

    IApp obtainApp();
}
