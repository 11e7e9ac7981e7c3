/*
 * Stand-in for Firebase Instance ID (no served Firebase release has FirebaseInstanceIdService, and
 * the served ones need Google's servers for a token). Not the real library: the token is made on
 * the device, once per process and sender. Only the members the SDK calls are here.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String instanceId = UUID.randomUUID().toString();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return tokens.computeIfAbsent(authorizedEntity + "/" + scope,
                key -> "fcm-" + instanceId + "-" + Integer.toHexString(key.hashCode()));
    }
}
