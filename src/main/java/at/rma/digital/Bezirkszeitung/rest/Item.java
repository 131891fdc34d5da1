/*
 * Holds one part of an article as Gson reads it. src is the only field with a setter, which lets a
 * server image address be replaced by the path of a saved file.
 */
package at.rma.digital.Bezirkszeitung.rest;

import java.io.Serializable;

/**
 * One part of an article: a text, an image (src) with its caption, or both.
 */
public class Item implements Serializable {

    private Integer item_id;
    private String src;
    private String text;

    public Integer getItem_id() {
        return item_id;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getText() {
        return text;
    }
}
