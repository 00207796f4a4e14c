// Part of the host platform's stand-in: the settings of a run, from system properties
// (-Dphm.data=...) or environment variables (PHM_DATA=...).
//   phm.data  folder of the H2 database file ("mem" keeps it in memory), default "data"
//   phm.user  id of the current user (a bos_user record), default 1
//   phm.org   id of the current organisation (a bos_org record), default 1
package kd.bos.stub;

public final class Settings {

    private Settings() {
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty("phm." + key);
        if (value == null) {
            value = System.getenv("PHM_" + key.toUpperCase());
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
