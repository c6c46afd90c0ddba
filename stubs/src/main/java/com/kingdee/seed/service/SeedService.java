// Stands in for the host platform's session service.
package com.kingdee.seed.service;

import java.util.UUID;

public class SeedService {

    private final String sessionId = UUID.randomUUID().toString().replace("-", "");

    public String getSessionId() {
        return sessionId;
    }
}
