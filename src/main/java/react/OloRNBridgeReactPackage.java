/*
 * Registers the OloRNBridge native module with React Native, built on the React context it is
 * given, and no view managers; MyApplication adds this package to the ordering screen's React
 * instance.
 */
package react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the OloRNBridge native module to React Native. It adds no views.
 */
public class OloRNBridgeReactPackage implements ReactPackage {

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// A new module is made on each call, so each React context gets its own bridge.
		List<NativeModule> modules = new ArrayList<NativeModule>();
		modules.add(new OloRNBridge(reactContext));
		return modules;
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
