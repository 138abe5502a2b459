package com.alivc.rtc;

/**
 * Stand-in for the Alibaba RTC SDK: the auth info that joins a channel, as the RTC server issued it.
 */
public class AliRtcAuthInfo {

    public String[] gslb;
    public String appid;
    public String userId;
    public long timestamp;
    public String conferenceId;
    public String nonce;
    public String token;

    public void setGslb(String[] gslb) {
        this.gslb = gslb;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
