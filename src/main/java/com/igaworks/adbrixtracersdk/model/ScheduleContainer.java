/*
 * The root of the schedule model that JSON2ScheduleConverter reads. It holds checkSum and a
 * schedule made of engagements, a media object whose theme gives image urls, and promotions. Each
 * nested class has private fields and getters only, and any part missing from the answer stays
 * null.
 */
package com.igaworks.adbrixtracersdk.model;

import java.util.List;

/**
 * The campaign schedule of GetSchedule, with the checksum that the next request sends.
 */
public class ScheduleContainer {
    private String checkSum;
    private Schedule schedule;

    public String getCheckSum() {
        return checkSum;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public static class Schedule {
        private List<Engagement> engagements;
        private Media media;
        private List<Promotion> promotions;

        public List<Engagement> getEngagements() {
            return engagements;
        }

        public Media getMedia() {
            return media;
        }

        public List<Promotion> getPromotions() {
            return promotions;
        }
    }

    public static class Media {
        private Theme theme;

        public Theme getTheme() {
            return theme;
        }
    }
}
