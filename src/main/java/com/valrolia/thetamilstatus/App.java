/*
 * Application class that adds only the multidex support it inherits.
 */
package com.valrolia.thetamilstatus;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

}
