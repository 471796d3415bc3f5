// Stand-in for the Tapjoy SDK's featured app notifier: how its answers reach the app.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApObject);
	void getFeaturedAppResponseFailed(String error);
}
