/*
 * Holds one poll option as read from the server, plus two client-side fields: isSelected, which
 * the answer dialog flips on taps, and progress. Being Serializable lets it travel inside the Poll
 * stored in the dialog's arguments.
 */
package com.zalleria.powwow.android.poll;

import java.io.Serializable;

public class PollAnswerItem implements Serializable {
    private static final long serialVersionUID = 5039877828262950184L;

    /**
     * Builds an item from a name alone; every other field keeps its Java default.
     */
    public PollAnswerItem(String itemnm) {
        this.itemnm = itemnm;
    }

    public PollAnswerItem(String pollitemno, String itemdesc, String pollno, int itemidx, String regdatetime, int answercnt, String updatetime, String itemnm) {
        this.pollitemno = pollitemno;
        this.itemdesc = itemdesc;
        this.pollno = pollno;
        this.itemidx = itemidx;
        this.regdatetime = regdatetime;
        this.answercnt = answercnt;
        this.updatetime = updatetime;
        this.itemnm = itemnm;
    }

    public String pollitemno;
    public String itemdesc;
    public String pollno;
    public int itemidx;
    public String regdatetime;
    public int answercnt;
    public String updatetime;
    public String itemnm;
    public boolean isSelected = false;
    public int progress = 0;
}
