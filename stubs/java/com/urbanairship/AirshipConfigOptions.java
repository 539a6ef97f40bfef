// Stand-in for the push service SDK's configuration (that SDK is served by no package
// registry): only the field the app writes.
package com.urbanairship;

public class AirshipConfigOptions {

    public String gcmSender;

    public AirshipConfigOptions() {
    }
}
