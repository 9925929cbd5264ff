package com.synetro.android.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * What is new in a cluster since the user's last visit, counted by kind (Cluster's JSON object
 * "unreadByKind"), for example {"p": 3, "c": 1}: post kinds as in ClusterPost ("p" photo,
 * "v" video, "l" location, "n" note) and "c" for comments.
 */
public class UnreadKinds implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Integer> countsByKind = new LinkedHashMap<String, Integer>();

    @JsonAnySetter
    public void setCount(String kind, int count) {
        countsByKind.put(kind, count);
    }

    public int getTotalActivityCount() {
        int total = 0;
        for (int count : countsByKind.values()) {
            total += count;
        }
        return total;
    }

    /**
     * The counts in words, in the server's order, leaving out kinds with nothing new: "3 photos,
     * 1 comment".
     */
    public String getActivityDescription() {
        StringBuilder description = new StringBuilder();
        for (Map.Entry<String, Integer> entry : countsByKind.entrySet()) {
            int count = entry.getValue();
            if (count <= 0) {
                continue;
            }
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(count).append(' ').append(kindName(entry.getKey()));
            if (count > 1) {
                description.append('s');
            }
        }
        return description.toString();
    }

    private static String kindName(String kind) {
        switch (kind) {
            case "p":
                return "photo";
            case "v":
                return "video";
            case "l":
                return "place";
            case "n":
                return "note";
            case "c":
                return "comment";
            default:
                return kind;
        }
    }
}
