package com.tapjoy;

// SKELETON: to be completed
public class TapjoyFeaturedAppObject {
}
