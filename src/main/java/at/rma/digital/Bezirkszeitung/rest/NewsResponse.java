/*
 * Wraps the list of days; the app stores it as Gson JSON and passes it between activities as a
 * Serializable extra.
 */
package at.rma.digital.Bezirkszeitung.rest;

import java.io.Serializable;
import java.util.List;

/**
 * The backend's answer to RestInterface.getNews, as Gson reads it.
 */
public class NewsResponse implements Serializable {

    private List<Day> days;

    public List<Day> getDays() {
        return days;
    }
}
