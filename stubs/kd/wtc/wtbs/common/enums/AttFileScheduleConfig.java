/*
 * Stand-in for the platform's attendance-file schedule kinds. Each kind is kept in its own entity
 * (wtp_<key>schedule): rows of an attendance file (attfile, its BO row), a startdate..enddate
 * range and the scheduled value under the property named by the key.
 */
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleConfig {

    AD("ad"),
    CARD("card"),
    MODE("mode"),
    TZ("tz");

    private final String key;

    AttFileScheduleConfig(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getEntity() {
        return "wtp_" + key + "schedule";
    }
}
