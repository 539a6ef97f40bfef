// Stand-in for the Fabric kit base type (that SDK is served by no package registry): a plain
// marker class so that Fabric.with(Context, Kit...) can take the crash-report and share kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
