package net.melvirix.android.jade.models.session;

import java.util.ArrayList;
import java.util.Date;

import net.melvirix.android.jade.models.Location;

/**
 * One play of an experience on this device. tos holds the values of the ticked terms checkboxes.
 * endTime stays null while the session is alive.
 */
public class Session {
    public String id;
    public String siteId;
    public String experienceId;
    public String deviceId;
    public String locale;
    public boolean test;
    public boolean report;
    public ArrayList<String> tos;
    public String applicationPackage;
    public MetaData metadata;
    public Date endTime;
    public Location location;
    public int score;
    public int maxScore;
    public String trackId;
    public int people;
    public String name;
    public String email;

    public static class MetaData {
        public String build;
        public String manufacturer;
        public String deviceBrand;
        public String deviceModel;
        public String deviceBoard;
        public String systemVersion;
        public long memory;
        public boolean locked;
    }
}
