/* Stand-in for the ad SDK's request (see AdView): carries nothing. */
package com.google.ads;

public class AdRequest {
}
