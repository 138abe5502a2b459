package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app runtime: base of components. The host builds the host view with
 * {@link #createHostView()} and forwards its Activity's callbacks.
 */
public abstract class UniComponent<T extends View> {

    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int index, AbsComponentData componentData) {
        this(instance, parent, componentData);
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** Host side: builds the host view. */
    public T createHostView() {
        hostView = initComponentHostView(getContext());
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public T getHostView() {
        return hostView;
    }

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
