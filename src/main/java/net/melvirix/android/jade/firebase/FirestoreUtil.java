/*
 * Every event method follows one pattern. newEvent stamps the type constant and the device time
 * into a fresh map, the method adds its own fields, and saveEvent appends the map as a new
 * document. getSessionRef builds the session path from the id alone. Events and pictures for an id
 * therefore land under that path even if updateSession never wrote the session document.
 * createSessionId only generates an id locally and writes nothing.
 */
package net.melvirix.android.jade.firebase;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;

/**
 * Writes sessions to Firestore: each session is the document sessions/{id}; its events are
 * documents of its "events" collection, each with a type and the device time; its pictures are
 * documents of its "pictures" collection. Writes are not awaited: Firestore queues them and sends
 * them when it can.
 */
public class FirestoreUtil {

    /**
     * Together these form the paths sessions/{id}, sessions/{id}/events and
     * sessions/{id}/pictures. Renaming one sends new data to a different path than the data
     * already stored.
     */
    private static final String COLLECTION_SESSIONS = "sessions";
    private static final String COLLECTION_EVENTS = "events";
    private static final String COLLECTION_PICTURES = "pictures";

    /**
     * Stored in each event's "type" field. Changing a value makes new events differ from events of
     * the same kind already stored.
     */
    private static final String EVENT_SESSION_ENDED = "session_ended";
    private static final String EVENT_LOCATION_UPDATED = "location_updated";
    private static final String EVENT_SCORE_UPDATED = "score_updated";
    private static final String EVENT_EXCEPTION = "exception";
    private static final String EVENT_TRACK_LOADED = "track_loaded";
    private static final String EVENT_SCENARIO_STARTED = "scenario_started";
    private static final String EVENT_SCENARIO_ENDED = "scenario_ended";
    private static final String EVENT_POINT_CHECKED = "point_checked";
    private static final String EVENT_TRACK_SCORE = "track_score";
    private static final String EVENT_MODULE_SCORE = "module_score";
    private static final String EVENT_PICTURE = "picture";
    private static final String EVENT_EVENT_TRIGGERED = "event_triggered";
    private static final String EVENT_TIMER_STARTED = "timer_started";
    private static final String EVENT_TIMER_ENDED = "timer_ended";
    private static final String EVENT_AUTOMATON_LOG = "automaton_log";
    private static final String EVENT_RATING = "rating";

    /**
     * The id becomes a single document segment under sessions, so it must be non-null and contain
     * no slash.
     */
    private static DocumentReference getSessionRef(String sessionId) {
        return FirebaseFirestore.getInstance().collection(COLLECTION_SESSIONS).document(sessionId);
    }

    /**
     * The time comes from the device clock, not from the server. A new map is made on each call,
     * so callers can add their fields to it.
     */
    private static Map<String, Object> newEvent(String type) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("time", new Date());
        return event;
    }

    private static void saveEvent(String sessionId, Map<String, Object> event) {
        // add generates a new random document id on each call, so sending the same event twice
        // stores two documents.
        getSessionRef(sessionId).collection(COLLECTION_EVENTS).add(event);
    }

    /**
     * A new session id, made on the device.
     */
    public static String createSessionId() {
        // document() with no path only creates a reference with a random id; no network call or
        // write takes place.
        return FirebaseFirestore.getInstance().collection(COLLECTION_SESSIONS).document().getId();
    }

    /**
     * Writes the whole session and returns it.
     */
    public static Session updateSession(Session session) {
        // set replaces the whole document with the fields Firestore maps from the Session object,
        // removing any field the object lacks. Returning the same instance lets callers chain the
        // call.
        getSessionRef(session.id).set(session);
        return session;
    }

    public static void saveSessionEndedEvent(String sessionId) {
        saveEvent(sessionId, newEvent(EVENT_SESSION_ENDED));
    }

    public static void saveLocationUpdatedEvent(String sessionId, double latitude, double longitude) {
        // Stored as two plain numbers, not as a GeoPoint.
        Map<String, Object> event = newEvent(EVENT_LOCATION_UPDATED);
        event.put("latitude", latitude);
        event.put("longitude", longitude);
        saveEvent(sessionId, event);
    }

    public static void saveScoreUpdatedEvent(String sessionId, int score, int maxScore) {
        Map<String, Object> event = newEvent(EVENT_SCORE_UPDATED);
        event.put("score", score);
        event.put("maxScore", maxScore);
        saveEvent(sessionId, event);
    }

    public static void saveExceptionEvent(String sessionId, String description, Throwable throwable, boolean fatal) {
        Map<String, Object> event = newEvent(EVENT_EXCEPTION);
        event.put("description", description);
        // The whole stack trace is kept as one string; Log.getStackTraceString gives an empty
        // string for a null throwable.
        event.put("exception", Log.getStackTraceString(throwable));
        event.put("fatal", fatal);
        saveEvent(sessionId, event);
    }

    public static void saveTrackLoadedEvent(String sessionId, String trackId, String trackName) {
        Map<String, Object> event = newEvent(EVENT_TRACK_LOADED);
        event.put("trackId", trackId);
        event.put("trackName", trackName);
        saveEvent(sessionId, event);
    }

    public static void saveScenarioStartedEvent(String sessionId, String scenarioId, String scenarioName) {
        Map<String, Object> event = newEvent(EVENT_SCENARIO_STARTED);
        event.put("scenarioId", scenarioId);
        event.put("scenarioName", scenarioName);
        saveEvent(sessionId, event);
    }

    public static void saveScenarioEndedEvent(String sessionId, String scenarioId, String scenarioName) {
        Map<String, Object> event = newEvent(EVENT_SCENARIO_ENDED);
        event.put("scenarioId", scenarioId);
        event.put("scenarioName", scenarioName);
        saveEvent(sessionId, event);
    }

    public static void savePointCheckedEvent(String sessionId, String pointId, String pointName) {
        Map<String, Object> event = newEvent(EVENT_POINT_CHECKED);
        event.put("pointId", pointId);
        event.put("pointName", pointName);
        saveEvent(sessionId, event);
    }

    public static void saveTrackScoreEvent(String sessionId, String trackId, int score, int maxScore) {
        Map<String, Object> event = newEvent(EVENT_TRACK_SCORE);
        event.put("trackId", trackId);
        event.put("score", score);
        event.put("maxScore", maxScore);
        saveEvent(sessionId, event);
    }

    public static void saveModuleScoreEvent(String sessionId, String moduleId, int score, int maxScore) {
        Map<String, Object> event = newEvent(EVENT_MODULE_SCORE);
        event.put("moduleId", moduleId);
        event.put("score", score);
        event.put("maxScore", maxScore);
        saveEvent(sessionId, event);
    }

    public static void savePictureEvent(String sessionId, String picture) {
        Map<String, Object> event = newEvent(EVENT_PICTURE);
        // Only an event. savePicture writes to the pictures collection separately, so a caller
        // that wants both must call both.
        event.put("picture", picture);
        saveEvent(sessionId, event);
    }

    public static void saveEventTriggeredEvent(String sessionId, String eventId, String eventName) {
        Map<String, Object> event = newEvent(EVENT_EVENT_TRIGGERED);
        event.put("eventId", eventId);
        event.put("eventName", eventName);
        saveEvent(sessionId, event);
    }

    public static void saveTimerStartedEvent(String sessionId, String timerId, String timerName) {
        Map<String, Object> event = newEvent(EVENT_TIMER_STARTED);
        event.put("timerId", timerId);
        event.put("timerName", timerName);
        saveEvent(sessionId, event);
    }

    public static void saveTimerEndedEvent(String sessionId, String timerId, String timerName) {
        Map<String, Object> event = newEvent(EVENT_TIMER_ENDED);
        event.put("timerId", timerId);
        event.put("timerName", timerName);
        saveEvent(sessionId, event);
    }

    /**
     * The whole log text goes into a single event document, and Firestore caps a document at 1
     * MiB.
     */
    public static void saveAutomatonLog(String sessionId, String automatonId, String automatonName, String log) {
        Map<String, Object> event = newEvent(EVENT_AUTOMATON_LOG);
        event.put("automatonId", automatonId);
        event.put("automatonName", automatonName);
        event.put("log", log);
        saveEvent(sessionId, event);
    }

    /**
     * Records the picture's local path in the session's pictures collection.
     */
    public static void savePicture(String sessionId, String path) {
        // Not built by newEvent, so this document has no type field, only a path and a time.
        Map<String, Object> picture = new HashMap<>();
        picture.put("path", path);
        picture.put("time", new Date());
        getSessionRef(sessionId).collection(COLLECTION_PICTURES).add(picture);
    }

    public static void saveRating(String sessionId, Rating rating) {
        Map<String, Object> event = newEvent(EVENT_RATING);
        // Firestore maps the Rating object's fields into a nested map inside the event.
        event.put("rating", rating);
        saveEvent(sessionId, event);
    }
}
