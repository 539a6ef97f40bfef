/*
 * Data holder for a channel: name, EPG channel, numeric ID, image and regional names.
 */
package com.im.model;

import java.util.ArrayList;

public class Channel {

    public String Name;
    public String EpgChannel;
    public int ID;
    public ArrayList<String> RegionalName;
    public String Image;

}
