package net.melvirix.android.jade.provider;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.AutomatonModule;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.service.download.DownloadProgress;

/**
 * The data of the experience being played, kept in memory, and the pinned downloads, kept with
 * Paper.
 */
public class DataProvider {

    private static final String DOWNLOADS_BOOK = "downloads";
    private static final String DOWNLOADS_DATA = "downloads";
    private static final String PHOTOS_BOOK = "photos";
    private static final String PHOTOS_DATA = "photos";

    /**
     * The class each module type is read into. A type missing here is read as a plain Module.
     */
    private static final Map<String, Class<? extends Module>> MODULE_CLASSES = new HashMap<>();

    static {
        MODULE_CLASSES.put(Module.MODULE_TYPE_MARKDOWN, MarkdownModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_GALLERY, GalleryModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_DIAPORAMA, DiaporamaModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SCORE_DIAPORAMA, ScoreDiaporamaModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_PICTURE_SLIDER, PictureSliderModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_CONVERSATION, ConversationModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SCORE_CONVERSATION, ScoreConversationModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_MCQ, MCQModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_IMAGE_MCQ, ImageMCQModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_CHOICE, ChoiceModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SESSION, SessionModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_OBJECT3D, Object3DModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SCRATCH, ScratchModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SHAKE_CONTEST, ShakeContestModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_QRCODE_HUNT_LEVEL, QRCodeHuntLevelModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SLASHER, SlasherModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SILENCE, MultiplayerModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SONOMETER, MultiplayerModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_DIFFERENCES, DifferencesModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_DIFFERENCES_PHOTOSPHERE, DifferencesPhotosphereModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_PHOTO, PhotoModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_SELFIE, PhotoModule.class);
        MODULE_CLASSES.put(Module.MODULE_TYPE_AUTOMATON, AutomatonModule.class);
    }

    private static Gson gson;

    private static Experience currentExperience;
    private static LinkedList<Action> pendingActions;
    private static int score;
    private static String currentTrack;

    /**
     * Null until the launcher sets it.
     */
    public static Experience getCurrentExperience() {
        return currentExperience;
    }

    public static void setCurrentExperience(Experience experience) {
        currentExperience = experience;
    }

    /**
     * The module instance held by the current experience, so changes to it are seen by every
     * caller. Null when the experience, the scenario or the module is missing.
     */
    public static Module getModule(String scenarioId, String moduleId) {
        if(currentExperience == null || currentExperience.scenarios == null) {
            return null;
        }
        for(Scenario scenario : currentExperience.scenarios) {
            if(scenario._id != null && scenario._id.equals(scenarioId) && scenario.modules != null) {
                for(Module module : scenario.modules) {
                    if(module._id != null && module._id.equals(moduleId)) {
                        return module;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null for a null, empty or unknown id.
     */
    public static Resource getResource(String resourceId) {
        if(Strings.isNullOrEmpty(resourceId) || currentExperience == null || currentExperience.resources == null) {
            return null;
        }
        return currentExperience.resources.get(resourceId);
    }

    /**
     * Null when no action is waiting.
     */
    public static LinkedList<Action> getPendingActions() {
        return pendingActions;
    }

    public static void setPendingActions(LinkedList<Action> actions) {
        pendingActions = actions;
    }

    /**
     * The score gathered in the experience so far.
     */
    public static int getScore() {
        return score;
    }

    public static void setScore(int experienceScore) {
        score = experienceScore;
    }

    /**
     * The id of the current track; null when there is none.
     */
    public static String getCurrentTrack() {
        return currentTrack;
    }

    public static void setCurrentTrack(String trackId) {
        currentTrack = trackId;
    }

    /**
     * The current experience's track with that id, or null.
     */
    public static Track getTrack(String trackId) {
        if(trackId == null || currentExperience == null || currentExperience.tracks == null) {
            return null;
        }
        for(Track track : currentExperience.tracks) {
            if(trackId.equals(track._id)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Records the local path of a photo taken during the experience.
     */
    public static synchronized void addPhoto(String path) {
        ArrayList<String> photos = Paper.book(PHOTOS_BOOK).read(PHOTOS_DATA, new ArrayList<String>());
        photos.add(path);
        Paper.book(PHOTOS_BOOK).write(PHOTOS_DATA, photos);
    }

    /**
     * The pinned experiences by experience id, in pin order. Never null; a change to the returned
     * map is kept only once it is passed to setDownloads.
     */
    public static synchronized LinkedHashMap<String, DownloadProgress> getDownloads() {
        return Paper.book(DOWNLOADS_BOOK).read(DOWNLOADS_DATA, new LinkedHashMap<String, DownloadProgress>());
    }

    public static synchronized void setDownloads(LinkedHashMap<String, DownloadProgress> downloads) {
        Paper.book(DOWNLOADS_BOOK).write(DOWNLOADS_DATA, downloads);
    }

    /**
     * The pinned experiences still to download, in pin order: those neither downloaded nor failed.
     */
    public static synchronized ArrayList<DownloadProgress> getRemainingDownloads() {
        ArrayList<DownloadProgress> remaining = new ArrayList<>();
        for(DownloadProgress progress : getDownloads().values()) {
            if(progress.state != DownloadProgress.State.DOWNLOADED && progress.state != DownloadProgress.State.FAILED) {
                remaining.add(progress);
            }
        }
        return remaining;
    }

    /**
     * Replaces the stored entry with the same id. An experience unpinned in the meantime stays
     * unpinned.
     */
    public static synchronized void updateDownload(DownloadProgress progress) {
        LinkedHashMap<String, DownloadProgress> downloads = getDownloads();
        if(downloads.containsKey(progress._id)) {
            downloads.put(progress._id, progress);
            setDownloads(downloads);
        }
    }

    /**
     * Reads experiences: each module becomes the subclass of its type.
     */
    public static synchronized Gson getGson() {
        if(gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Module.class, new ModuleDeserializer())
                    .create();
        }
        return gson;
    }

    private static class ModuleDeserializer implements JsonDeserializer<Module> {

        /**
         * Reads a module whose type has no subclass. It has no adapter for Module, so it does not
         * come back here.
         */
        private final Gson plainGson = new Gson();

        @Override
        public Module deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonElement type = json.getAsJsonObject().get("type");
            Class<? extends Module> moduleClass = null;
            if(type != null && !type.isJsonNull()) {
                moduleClass = MODULE_CLASSES.get(type.getAsString());
            }
            if(moduleClass == null) {
                return plainGson.fromJson(json, Module.class);
            }
            // The adapter is registered for Module only, so the subclass is read field by field.
            return context.deserialize(json, moduleClass);
        }
    }
}
