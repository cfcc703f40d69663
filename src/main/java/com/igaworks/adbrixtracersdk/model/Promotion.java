/*
 * A nested Gson model: display holds a slide with a list of resource strings and an icon with one
 * resource string. Any level is null when the answer omits it, so a reader has to check each
 * getter in turn.
 */
package com.igaworks.adbrixtracersdk.model;

import java.util.List;

/**
 * A promotion, with the image urls of its slides and icon.
 */
public class Promotion {
    private Display display;

    public Display getDisplay() {
        return display;
    }

    public static class Display {
        private Slide slide;
        private Icon icon;

        public Slide getSlide() {
            return slide;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    public static class Slide {
        private List<String> resource;

        public List<String> getResource() {
            return resource;
        }
    }

    public static class Icon {
        private String resource;

        public String getResource() {
            return resource;
        }
    }
}
