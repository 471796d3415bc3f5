package com.tapjoy;

// SKELETON: to be completed
public interface TapjoyFeaturedAppNotifier {
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApObject);
	void getFeaturedAppResponseFailed(String error);
}
