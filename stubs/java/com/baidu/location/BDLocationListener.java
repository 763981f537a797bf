// Plain stand-in for the Baidu location SDK's BDLocationListener (not rebuilt).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
