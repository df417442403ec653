package com.ralnevio.kunmingshenghuowang.data;

import java.io.Serializable;

/** The forum server's answer to bbsforumpublish. */
public class PublishSetBean implements Serializable {

    public String bbsforumid;
    public String replyid;
    public String userid;
    public String type;
    /** Points earned. */
    public int add_jifen;
    /** Experience earned. */
    public int add_empiric;
}
