// Stand-in for the ad service's configuration: the one placement the app names.
package com.brirolia.meliavideoshot;

public final class AdConfig {
    public enum Placement { DEFAULT }
}
