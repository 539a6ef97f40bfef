/*
 * Adds a crew array, a Choice and a Clip to the shared episode fields.
 */
package com.im.model;

public class Episode extends CommonEpisodeInfo {
    public Person[] Crew;
    public Choice Choice;
    public Clip Clip;
}
