/*
 * Holds one day's edition as Gson reads it from the news answer: the day's id, name, timestamp and
 * its articles. Gson fills the fields by their JSON keys, so the underscored names must match
 * them.
 */
package at.rma.digital.Bezirkszeitung.rest;

import java.io.Serializable;
import java.util.List;

/**
 * One day's edition; date has the form yyyy-MM-dd HH:mm:ss.
 */
public class Day implements Serializable {

    /**
     * The saved images of the day sit in a folder named by this id.
     */
    private Integer item_id;
    private String item_name;
    private String date;
    private List<DayItem> days_items;

    public Integer getItem_id() {
        return item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getDate() {
        return date;
    }

    public List<DayItem> getDays_items() {
        return days_items;
    }
}
