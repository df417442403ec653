/*
 * Holds fixed text labels; pointsLabel is the label for points.
 */
package com.ralnevio.kunmingshenghuowang.config;

public class Constant {

    public static class TypeLable {
        public static final String pointsLabel = "积分";
    }
}
