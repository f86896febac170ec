/*
 * Carries one complaint's id, channel name and description as strings with plain accessors, and
 * the setters accept any value, null included.
 */
package com.evnelix.api.net.bean;

public class ComplaintBean {
    /**
     * This id is a String, unlike the int cid in ChannelPwdBean.
     */
    private String id;
    private String channelName;
    private String description;

    public String getId() {
        return id;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getDescription() {
        return description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
