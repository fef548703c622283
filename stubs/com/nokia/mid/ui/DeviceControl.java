// Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves: there are no
// lights to set here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
