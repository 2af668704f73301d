// Stand-in for the Baidu location SDK: the listener LocationClient calls on the main thread.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation bdLocation);
}
