package com.pelmenix.view;

public class DataFish {

    public String fishName;
    public String type;
    public String fishImage;
    public String catName;
    public int price;
    public String sizeName;
}
