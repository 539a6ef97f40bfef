/*
 * Parameters for a remote record request: start time text, a UTC flag, PaId and a success URL, all
 * set by the constructor.
 */
package com.im.model;

public class SkyRemoteRecordParameters {
    public String Start;
    public boolean IsUtcDate;
    public String PaId;
    public String SuccessUrl;

    public SkyRemoteRecordParameters(String startdate, String paid, boolean IsUTC, String url){
        Start = startdate;
        IsUtcDate = IsUTC;
        PaId = paid;
        SuccessUrl = url;
    }

}
