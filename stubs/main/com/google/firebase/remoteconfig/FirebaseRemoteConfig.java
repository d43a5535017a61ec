// Stand-in for Firebase Remote Config, whose values live on Google's servers. Here the server
// side is the map server, which a test or a run fills: fetch copies it into the fetched values,
// activateFetched makes those the active ones, and getString reads the active ones ("" if none).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static final Map<String, String> server = new HashMap<>();

    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /**
     * Finishes at once and ignores the expiry; the SDK fetches later over the network.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        fetched.clear();
        fetched.putAll(server);
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Always true here; the SDK gives false when nothing new was fetched.
     */
    public boolean activateFetched() {
        active.clear();
        active.putAll(fetched);
        return true;
    }
}
