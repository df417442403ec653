package com.ralnevio.kunmingshenghuowang.data.helper;

import java.util.ArrayList;
import java.util.List;

/** A SOAP method's name and its parameters, in the order they are sent. */
public class Param {

    private List<String[]> params = new ArrayList<String[]>();

    public Param(String method) {
        params.add(new String[] { "method", method });
    }

    public void add(String name, String value) {
        params.add(new String[] { name, value });
    }

    /** The method first, then each parameter, as name and value. */
    public List<String[]> getParams() {
        return params;
    }
}
