/*
 * Data holder pairing a list of ComplaintBean entries with an integer total, both set and read
 * through plain accessors.
 */
package com.evnelix.api.net.bean;

import java.util.List;

public class GetMyComplaintsBean {
    private List<ComplaintBean> data;
    private int total;

    public List<ComplaintBean> getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public void setData(List<ComplaintBean> data) {
        this.data = data;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
