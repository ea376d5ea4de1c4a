// Does the uni-app runtime's part for this app, under Robolectric, since no registry serves the runtime: it reads
// the plug-in registration, calls each hooksClass's onCreate with the application, starts the entry activity,
// creates each registered module over it and runs the JS calls of example/calls.json in order. Android's log goes
// to the output, and each callback prints what it receives. Run it with the README's start command.

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // "Display over other apps", granted as a user would in Settings.
        ShadowSettings.setCanDrawOverlays(true);
        Application application = RuntimeEnvironment.getApplication();
        JSONObject registration = JSON.parseObject(application.getAssets().open("dcloud_uniplugins.json"),
                JSONObject.class);
        JSONArray plugins = registration.getJSONArray("nativePlugins");
        for (int i = 0; i < plugins.size(); i++) {
            String hooksClass = plugins.getJSONObject(i).getString("hooksClass");
            if (hooksClass != null) {
                ((UniAppHookProxy) Class.forName(hooksClass).getConstructor().newInstance()).onCreate(application);
            }
        }
        Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        Map<String, UniModule> modules = new HashMap<>();
        for (int i = 0; i < plugins.size(); i++) {
            JSONArray entries = plugins.getJSONObject(i).getJSONArray("plugins");
            for (int j = 0; j < entries.size(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                if ("module".equals(entry.getString("type"))) {
                    UniModule module = (UniModule) Class.forName(entry.getString("class")).getConstructor().newInstance();
                    module.mUniSDKInstance = new UniSDKInstance(activity);
                    modules.put(entry.getString("name"), module);
                }
            }
        }
        // The page starts once the app's start-up check has reported.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("CheckUtil").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }

        JSONObject sample = JSON.parseObject(new FileInputStream("example/calls.json"), JSONObject.class);
        UniModule module = modules.get(sample.getString("module"));
        JSONArray calls = sample.getJSONArray("calls");
        for (int i = 0; i < calls.size(); i++) {
            call(module, calls.getJSONObject(i).getString("method"), calls.getJSONObject(i).getJSONArray("args"));
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void call(UniModule module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod jsMethod = method.getAnnotation(UniJSMethod.class);
            if (jsMethod == null || !method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                final String callbackName = args.getString(i);
                values[i] = types[i] == UniJSCallback.class ? (UniJSCallback) data ->
                        System.out.println(callbackName + " received " + data) : args.getObject(i, types[i]);
            }
            System.out.println("call " + name + args);
            Object result = method.invoke(module, values);
            if (!jsMethod.uiThread()) {
                System.out.println(name + " returned " + result);
            }
            return;
        }
        throw new NoSuchMethodException(name);
    }
}
