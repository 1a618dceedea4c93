/*
 * Plain holder for one search result; AsyncSearchVideo fills image, title, videoType and source.
 */
package com.pelmenix.view;

public class DataSearchVideo {

    public String title;
    public String type;
    public String image;
    public String videoType;
    public String source;
    public String sizeName;
}
