package com.altemex.edu.oraleval.sdk.sep15.utils;

/**
 * Where and in which language a session is evaluated. getMode() is the "Language" value of an
 * offline text.
 */
public enum OralEvalEnum {
    /**
     * mode is the language code. online decides between OnlineHTTP and OfflineEval, and OnlineCH
     * picks the China address pool.
     */
    OnlineUS("en", true), OnlineCH("cn", true), OfflineUS("en", false), OfflineCH("cn", false);

    private final String mode;
    private final boolean online;

    OralEvalEnum(String mode, boolean online) {
        this.mode = mode;
        this.online = online;
    }

    public String getMode() {
        return mode;
    }

    public boolean isOnline() {
        return online;
    }
}
