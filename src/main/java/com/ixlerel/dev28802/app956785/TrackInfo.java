/*
 * Fields stay null for tags absent from the source; year is kept as text.
 */
package com.ixlerel.dev28802.app956785;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
