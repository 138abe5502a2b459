/*
 * Plays the host's side of the plugins. Robolectric builds and resumes an Activity, and plugins
 * are created reflectively from the class named in the app's dcloud_uniplugins.json. Modules get
 * the shared UniSDKInstance set on them. Components are constructed with that instance and null
 * parent and data; their host view is added to the Activity, and onActivityCreate is called. Every
 * created plugin is kept, so destroy can forward the Activity's destroy to each before destroying
 * the Activity itself.
 */
package com.tortatra.zmftl.ictest.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the uni-app host's part for the example and the tests: a page's Activity, the plugins
 * created from the app's registration, their host views on the page, and the Activity's callbacks.
 */
class Host {

    /**
     * setup runs create, start and resume, so the Activity is resumed before any plugin is made.
     */
    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    final Activity activity = controller.get();
    final UniSDKInstance instance = new UniSDKInstance(activity);
    private final List<UniComponent<?>> components = new ArrayList<>();
    private final List<UniModule> modules = new ArrayList<>();

    /** Creates the plugin registered under that name in assets/dcloud_uniplugins.json. */
    @SuppressWarnings("unchecked")
    <T> T create(String name) throws Exception {
        JSONObject plugin = null;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(in, JSONObject.class);
            // Only the first entry of nativePlugins is searched. If the name repeats, the last
            // match wins. If no entry matches, plugin stays null and the next line throws a
            // NullPointerException.
            for (Object p : registration.getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")) {
                if (name.equals(((JSONObject) p).getString("name"))) {
                    plugin = (JSONObject) p;
                }
            }
        }
        Class<?> type = Class.forName(plugin.getString("class"));
        // Any type other than "module" is handled as a component.
        if ("module".equals(plugin.getString("type"))) {
            UniModule module = (UniModule) type.getConstructor().newInstance();
            module.mUniSDKInstance = instance;
            modules.add(module);
            return (T) module;
        }
        UniComponent<?> component = (UniComponent<?>) type
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, null);
        // createHostView is called once, here, and its view fills the content area before
        // onActivityCreate runs.
        activity.addContentView(component.createHostView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        component.onActivityCreate();
        components.add(component);
        return (T) component;
    }

    void grant(String... permissions) {
        // Grants on the shadow application make later permission checks in this Activity come back
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the last permission prompt as a user would, and forwards the result. */
    void answerPermissions(UniComponent<?> component, boolean granted) {
        // Only the most recent request is answered, with its own request code and permission
        // order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission gets the same answer. On a grant, the permissions are recorded before
        // the result is forwarded, so a component that checks them while handling the result sees
        // them granted.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            grant(request.requestedPermissions);
        }
        component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    void idle() {
        // Runs everything queued on the main looper. The tests call it after engine events, before
        // they check what is shown or published.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void destroy() {
        // Components are destroyed first, then modules, and the Activity last.
        for (UniComponent<?> component : components) {
            component.onActivityDestroy();
        }
        for (UniModule module : modules) {
            module.onActivityDestroy();
        }
        controller.destroy();
    }

    /** The page's callback: keeps each reply that reaches it. */
    static class Page implements UniJSCallback {
        final List<Object> replies = new ArrayList<>();
        /**
         * Set by the first invokeAndKeepAlive and never reset, so it tells whether any reply came
         * that way.
         */
        boolean keptAlive;

        @Override
        public void invoke(Object data) {
            replies.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            replies.add(data);
            keptAlive = true;
        }

        Object last() {
            // Gives null when no reply has arrived.
            return replies.isEmpty() ? null : replies.get(replies.size() - 1);
        }
    }
}
