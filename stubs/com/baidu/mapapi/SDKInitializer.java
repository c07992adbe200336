// Stand-in for Baidu's map SDK, which no registry here serves: NTLocation calls initialize once, and
// the location stand-in beside it needs nothing set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
