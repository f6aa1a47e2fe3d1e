/*
 * Stand-in for Aria's DownloadTask (com.arialyy.aria.core.task, AriaLyy): one download — its key
 * (the URL), target file and progress.
 */
package com.arialyy.aria.core.task;

public class DownloadTask {
    private final long taskId;
    private final String key;
    private final String filePath;
    volatile long fileSize = -1;
    volatile long currentProgress;

    public DownloadTask(long taskId, String key, String filePath) {
        this.taskId = taskId;
        this.key = key;
        this.filePath = filePath;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public int getPercent() {
        return fileSize <= 0 ? 0 : (int) (currentProgress * 100 / fileSize);
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }
}
