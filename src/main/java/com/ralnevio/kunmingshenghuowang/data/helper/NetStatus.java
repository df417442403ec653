package com.ralnevio.kunmingshenghuowang.data.helper;

public class NetStatus {

    /** The server's code. */
    public String info;
    /** The server's data, parsed into the class asked for. */
    public Object object;
}
