/*
 * Integer error codes grouped into numeric bands by subsystem, carried in the errorCode of
 * MSException.
 */
package com.zensadex.velbevo.core;

public class ErrorCodes {
    /**
     * Default code of any MSException built without an explicit code.
     */
    public static final int UNKNOWN_ERROR = -1;

    /*
       BLE 0 to 10
     */
    public static final int BLUETOOTH_NOT_FOUND = 0;
    public static final int BLE_NOT_SUPPORTED = 1;
    public static final int LOCATION_SERVICES_NOT_FOUND = 2;


    /*
        Rule SYNC 11 to 20
     */
    public static final int RULE_SYNC_FAILED_REACHABILITY_STATE = 11;
    public static final int JSON_RESPONSE_FAILURE = 12;
    public static final int JSON_EXCEPTION = 13;

    /*
        Scanning Error Codes 21 to 30
    */
    public static final int UUID_REGION_PARAMS_UNDEFINED = 21;

    /*
          Velbevo Core 41 to 50
    */
    public static final int DEVELOPER_TOKEN_NOT_SET = 41;
    public static final int ORGANIZATION_ID_NOT_SET = 42;
    public static final int INITIALIZATION_ERROR = 43;

    /*
          Beacon vendors 51 to 60
    */
    public static final int MINEW_ERROR = 51;
    public static final int SENSORO_ERROR = 52;

    /**
     * Lies outside every band listed above, after the vendor range that ends at 60.
     */
    public static final int SERVER_ERROR = 61;
}
