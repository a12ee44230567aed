// Stands in for the host search platform: the pipeline a job hands documents and deletes to; it keeps them.
package com.ixsadex.apollo.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Pipeline {
    private final List<Map<String, Object>> documents = new ArrayList<>();
    private final List<String> deletes = new ArrayList<>();

    public synchronized void addDocument(Map<String, Object> document) {
        documents.add(new LinkedHashMap<>(document));
    }

    public synchronized void delete(String id) {
        deletes.add(id);
    }

    public synchronized List<Map<String, Object>> getDocuments() {
        return new ArrayList<>(documents);
    }

    public synchronized List<String> getDeletes() {
        return new ArrayList<>(deletes);
    }
}
