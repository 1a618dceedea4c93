package com.pelmenix.view;

public class DataSearchVideo {

    public String fishName;
    public String type;
    public String fishImage;
    public String catName;
    public String price;
    public String sizeName;
}
