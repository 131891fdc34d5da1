/*
 * Holds one article as Gson reads it: its id, name, the address offered by the share action, and
 * its parts.
 */
package at.rma.digital.Bezirkszeitung.rest;

import java.io.Serializable;
import java.util.List;

/**
 * One article of a day.
 */
public class DayItem implements Serializable {

    /**
     * Overview links carry this id after the '#', and the article screen shows the article with
     * that id.
     */
    private Integer item_id;
    private String item_name;
    private String shareurl;
    private List<Item> items_items;

    public Integer getItem_id() {
        return item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getShareurl() {
        return shareurl;
    }

    public List<Item> getItems_items() {
        return items_items;
    }
}
