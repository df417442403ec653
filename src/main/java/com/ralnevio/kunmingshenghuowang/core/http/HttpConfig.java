package com.ralnevio.kunmingshenghuowang.core.http;

public class HttpConfig {

    /** The forum server; by default the stand-in in stubs/ on this machine. */
    public static String serverUrl = "http://localhost:8088/";

    public enum RequestMode {
        SOAP
    }
}
