/*
 * Public-field data holder for one step of a scenario, shared by every module subclass: identity
 * and scenario link, a type string, display assets, scores, a time limit, an ordering value, a
 * back-navigation flag, a tool button and a list of Logic entries in onNext. The constants list
 * the type strings a module can carry. Fields without an initializer start at Java defaults, so
 * ints are 0 and object fields are null until assigned.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Logic;

public class Module {
    public String _id;
    public String title;
    public String scenarioId;
    public String type;
    public String instruction;
    public String icon;
    public String background;
    public String music;
    public int score;
    public int maxScore;
    public int timeLimit;
    public int order;
    /**
     * False unless set, and the int fields above default to 0.
     */
    public boolean canGoBack = false;
    public ModuleToolButton toolButton;
    /**
     * No initializer, so this stays null, not empty, until a list is assigned.
     */
    public ArrayList<Logic> onNext;

    public static final String MODULE_TYPE_PICTURE_SLIDER = "picture_slider";
    public static final String MODULE_TYPE_VIDEO = "video";
    public static final String MODULE_TYPE_AUGMENTED_REALITY = "augmented_reality";
    public static final String MODULE_TYPE_AUTOMATON = "automaton";
    public static final String MODULE_TYPE_GALLERY = "gallery";
    public static final String MODULE_TYPE_IMAGE_MCQ = "image_mcq";
    public static final String MODULE_TYPE_MCQ = "mcq";
    public static final String MODULE_TYPE_QUIZZ = "quizz";
    public static final String MODULE_TYPE_DRAGDROP = "dragdrop";
    public static final String MODULE_TYPE_OBJECT3D = "object3d";
    public static final String MODULE_TYPE_RATING = "rating";
    public static final String MODULE_TYPE_SONOMETER = "sonometer";
    public static final String MODULE_TYPE_CHOICE = "choice";
    public static final String MODULE_TYPE_SILENCE = "silence";
    public static final String MODULE_TYPE_QRCODE_HUNT = "qrcode_hunt";
    /**
     * Its value is "level", without the qrcode_hunt prefix that the constant's name suggests.
     */
    public static final String MODULE_TYPE_QRCODE_HUNT_LEVEL = "level";
    public static final String MODULE_TYPE_DIFFERENCES = "differences";
    public static final String MODULE_TYPE_DIFFERENCES_PHOTOSPHERE = "differences_photosphere";
    public static final String MODULE_TYPE_COMPASS = "compass";
    public static final String MODULE_TYPE_PUZZLE = "puzzle";
    public static final String MODULE_TYPE_SCORE_DIAPORAMA = "score_diaporama";
    public static final String MODULE_TYPE_PROGRESSION = "progression";
    public static final String MODULE_TYPE_MARKDOWN = "markdown";
    public static final String MODULE_TYPE_DIAPORAMA = "diaporama";
    public static final String MODULE_TYPE_CONVERSATION = "conversation";
    public static final String MODULE_TYPE_SATELLITES = "satellites";
    public static final String MODULE_TYPE_LIST = "list";
    public static final String MODULE_TYPE_SESSION = "session";
    public static final String MODULE_TYPE_SCORE_CONVERSATION = "score_conversation";
    public static final String MODULE_TYPE_SELFIE = "selfie";
    public static final String MODULE_TYPE_PHOTOSPHERE = "photosphere";
    public static final String MODULE_TYPE_VIDEOSPHERE = "videosphere";
    public static final String MODULE_TYPE_PHOTO = "photo";
    public static final String MODULE_TYPE_SLASHER = "slasher";
    public static final String MODULE_TYPE_SCRATCH = "scratch";
    public static final String MODULE_TYPE_SHAKE_CONTEST = "shake_contest";
}
