/*
 * Holds shared constants: the server base path and the endpoint URLs built from it, JSON and
 * SharedPreferences key names, serial-number settings, and permission request codes.
 */
package com.example.registration;

public class Config {
    // Base URL for API endpoints
    public static final String BASE_URL = "http://203.0.113.10:8080/registration/tech/";
    
    // API endpoints
    public static final String QUALITY_URL = BASE_URL + "quality.php?id=";
    /**
     * Each endpoint ends in "?id=", so a caller appends the identifier directly; for example,
     * NOT_QUALITY_URL + "42" requests the record for id 42.
     */
    public static final String NOT_QUALITY_URL = BASE_URL + "not_quality.php?id=";
    public static final String NO_MATCH_URL = BASE_URL + "no_match.php?id=";
    public static final String DATA_URL = BASE_URL + "fetch2.php?id=";
    
    // JSON keys
    public static final String JSON_ARRAY = "result";
    public static final String KEY_NAME = "name";
    
    // SharedPreferences keys
    public static final String PREF_USER_ID = "user_id";
    /**
     * Together with PREF_USER_ID, these are the six keys LoginActivity writes after a successful
     * login; only the user id is read back there.
     */
    public static final String PREF_USER_NAME = "user_name";
    public static final String PREF_USER_PHONE = "user_phone";
    public static final String PREF_USER_COMPANY = "user_company";
    public static final String PREF_USER_VAN = "user_van";
    public static final String PREF_USER_LOCATION = "user_location";
    
    // Constants
    public static final String SERIAL_VALIDATION_PREFIX = "892540";
    public static final int SERIAL_LENGTH = 20;
    
    // Permission request codes
    public static final int PERMISSION_REQUEST_CAMERA = 201;
    /**
     * Distinct codes let a permission result callback tell the camera request and the storage
     * request apart.
     */
    public static final int PERMISSION_REQUEST_STORAGE = 202;
}
