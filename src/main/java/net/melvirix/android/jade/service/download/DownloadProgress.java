package net.melvirix.android.jade.service.download;

import java.io.Serializable;

/**
 * Download state of one pinned experience. Stored with Paper (which needs the no-arg constructor)
 * and sent as the Serializable extra of the progress broadcast.
 */
public class DownloadProgress implements Serializable {

    public enum State {
        PENDING,
        DOWNLOADED,
        FAILED,
        CANCELLED
    }

    /**
     * The experience id.
     */
    public String _id;
    public State state = State.PENDING;
    public int downloadedFiles;
    public int totalFiles;

    public DownloadProgress() {
    }

    public DownloadProgress(String experienceId) {
        _id = experienceId;
    }
}
