package org.webrtc.sdk;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the Alibaba RTC SDK: the surface that the engine renders video into.
 */
public class SophonSurfaceView extends SurfaceView {

    public SophonSurfaceView(Context context) {
        super(context);
    }
}
