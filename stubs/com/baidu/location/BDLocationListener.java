// Stand-in for Baidu's location SDK, which no registry here serves: what LocationClient hands each fix to.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
