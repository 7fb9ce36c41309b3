// Stand-in for the app runtime's plug-in base class: the runtime is a host program, not rebuilt here.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class StandardFeature {

    protected Context mApplicationContext;

    public void init(AbsMgr pFeatureMgr, String pFeatureName) {
        mApplicationContext = pFeatureMgr.getContext();
    }

    public void dispose(String pAppId) {
    }
}
