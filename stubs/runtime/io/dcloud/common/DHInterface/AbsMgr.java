// Stand-in for the app runtime's feature manager: the runtime is a host program, not rebuilt here.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class AbsMgr {

    private final Context context;

    public AbsMgr(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
