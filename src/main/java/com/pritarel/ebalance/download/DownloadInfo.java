/*
 * Stores one download as a database row: its address, label, save path, progress, length, resume
 * and rename flags, and a state held as DownloadState. DownloadTask changes the state, progress
 * and length as events arrive and writes the row back through the manager.
 */
package com.pritarel.ebalance.download;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 下载任务数据表; rows are equal by id, since the manager keys its tasks by rows it reads again.
 */
@Table(name = "download")
public class DownloadInfo {
    /**
     * equals and hashCode read only this id, so instances whose id was never set all carry 0 and
     * compare equal.
     */
    @Column(name = "id", isId = true)
    private long id;

    /**
     * A new row starts out STOPPED.
     */
    @Column(name = "state")
    private DownloadState state = DownloadState.STOPPED;

    @Column(name = "url")
    private String url;

    @Column(name = "label")
    private String label;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    /**
     * Percent done, from 0 to 100, as DownloadTask computes it.
     */
    @Column(name = "progress")
    private int progress;

    /**
     * The total that the loading callback last reported.
     */
    @Column(name = "fileLength")
    private long fileLength;

    @Column(name = "autoResume")
    private boolean autoResume;

    @Column(name = "autoRename")
    private boolean autoRename;

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DownloadInfo && id == ((DownloadInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Folds the high half of the id into the low half: an id of 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }
}
