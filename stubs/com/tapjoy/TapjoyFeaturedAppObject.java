// Stand-in for the Tapjoy SDK's featured-app answer: the app it offers is shown by
// TapjoyConnect.showFeaturedAppFullScreenAd.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
