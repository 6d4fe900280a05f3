/*
 * Configures the React Native activity: it names the JavaScript root component to mount and lists
 * the native packages the bridge loads, WidgetPackage beside React Native's core package.
 */
package com.zalvobex.tidesnz;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.zalvobex.tidesnz.modules.WidgetPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's React Native activity, started from the launcher and by a tap on the widget.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "tidesnz";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        // Developer support is off, so no dev menu or packager connection is offered.
        return false;
    }

    /**
     * MainReactPackage holds AsyncStorage, which writes the state that the widget reads.
     */
    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new WidgetPackage());
    }
}
