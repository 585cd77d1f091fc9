/*
 * Replaces VpnService.Builder.addAllowedApplication under Robolectric: each package name is
 * appended, in call order, to a static list that tests read afterwards, and the real builder is
 * returned so chained calls keep working.
 */
package com.evverio.core;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/** Android's part that Robolectric lacks: the package check behind addAllowedApplication. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> allowed = new ArrayList<>();
    @RealObject
    VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return realBuilder;
    }
}
