/*
 * Holds an image's title and URL as public mutable fields.
 */
package com.brimemex.singer22;

public class S22ImageItem {
    public String title;
    public String url;
    public S22ImageItem(String title, String url) { this.title = title; this.url = url; }
}
