package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.Map;

import net.melvirix.android.jade.models.tracks.Track;

/**
 * An experience as the experiences service sends it. banner is a resource id; resources maps each
 * resource id to its Resource.
 */
public class Experience {
    public String _id;
    public String name;
    public String siteId;
    public String banner;
    public TermsOfService tos;
    public ExperienceTheme theme;
    public ArrayList<Scenario> scenarios;
    public ArrayList<Track> tracks;
    public Map<String, Resource> resources;
}
