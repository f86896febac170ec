package common;

import com.cymero.sdk.entity.Channel;

/**
 * One row of the home screen's team list: type 0 is the "当前队伍" header, 1 the current team,
 * 2 the "最近队伍" header, 3 another team. Headers carry a title, team rows a channel.
 */
public class ChannelListItem {
    public int type;
    public String title;
    public Channel channel;
}
