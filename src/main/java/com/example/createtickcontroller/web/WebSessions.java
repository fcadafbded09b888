package com.example.createtickcontroller.web;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dashboard sessions handed out by /lagmap: an unguessable id mapped to viewer or admin access,
 * valid for {@link #SESSION_LIFETIME_MS} from its creation.
 */
public class WebSessions {
    public enum Access { VIEWER, ADMIN }

    public static final long SESSION_LIFETIME_MS = 60 * 60 * 1000L;

    private record Session(Access access, long createdMs) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Time source; tests move it forward to expire sessions. */
    static Clock clock = Clock.systemUTC();

    /** Creates a session and returns its id. */
    public static String create(Access access) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(id, new Session(access, clock.millis()));
        return id;
    }

    /** The session's access, or null when the key is unknown or its session has expired. */
    public static Access resolve(String key) {
        Session session = sessions.get(key);
        if (session == null || clock.millis() - session.createdMs() >= SESSION_LIFETIME_MS) return null;
        return session.access();
    }

    public static void clear() {
        sessions.clear();
    }
}
