/*
 * Plain holder for title, type, image, subtitle, count and sizeName, with no behaviour.
 */
package com.pelmenix.view;

public class DataFish {

    public String title;
    public String type;
    public String image;
    public String subtitle;
    public int count;
    public String sizeName;
}
