package com.ixdedor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The package that the app's React Native host asks for its native modules. */
class NkalanSpeechPackage : ReactPackage {
    /**
     * A new NkalanSpeechModule for each context passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NkalanSpeechModule(reactContext))

    /**
     * The package has no native UI components, so it gives no view managers.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
