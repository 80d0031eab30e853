package com.milatro.video;

import java.util.List;

import ice.IceServer;

/**
 * Stand-in for the calling SDK's video part: only the ICE servers that calls use.
 */
public class MilatroVideo {
    public static List<IceServer> a;
}
