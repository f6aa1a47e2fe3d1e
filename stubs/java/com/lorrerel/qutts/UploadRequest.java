/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) UploadRequest: the form fields and files of
 * a multipart upload.
 */
package com.lorrerel.qutts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.FileBody;

public class UploadRequest {
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<FileBody> files = new ArrayList<>();

    public static UploadRequest create(FileBody... files) {
        UploadRequest request = new UploadRequest();
        if (files != null) {
            for (FileBody f : files) {
                request.files.add(f);
            }
        }
        return request;
    }

    public UploadRequest addField(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public int getFileCount() {
        return files.size();
    }

    public FileBody getFile(int index) {
        return files.get(index);
    }
}
