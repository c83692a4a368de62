package com.vellavik.triocc;

import java.util.ArrayList;

//***********************************************
// CaseLabelItem
// Array of labels that belong together because they
// have the same time stamp
public class CaseLabelItem {
    /**
     * Stamp shared by every record grouped here; tags are kept in arrival order and the comment is
     * the last one received.
     */
    public long timeStamp = 0;
    String comment = "";
    ArrayList<String> tags = new ArrayList<String>();
}

// ***************************************************************************
// END CaseLabelItem
// ***************************************************************************
