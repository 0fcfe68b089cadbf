/*
 * Holds server endpoint addresses as string constants; login and signup append an apicall name to
 * a shared root, and those ending in "id=" expect the caller to append an identifier.
 */
package com.example.registration;

public class Urls {
    private static final String ROOT_URL = "http://203.0.113.10:8080/acme/tech/Api.php?apicall=";

    public static final String URL_SERIAL = "http://203.0.113.10:8080/acme/tech/ser.php";

    public static final String URL_GET_DATA = "http://203.0.113.10:8080/acme/tech/fetch2.php?id=";
    public static final String URL_LOGIN = ROOT_URL + "login";
    public static final String URL_REGISTER = ROOT_URL + "signup";
    public static final String URL_POPULATE_VANS = "http://203.0.113.10:8080/acme/tech/populate_vans.php";

    public static final String URL_QUALITY = "http://203.0.113.10:8080/acme/tech/quality.php?id=";
    public static final String URL_NO_MATCH = "http://203.0.113.10:8080/acme/tech/no_match.php?id=";
    public static final String URL_NOT_QUALITY = "http://203.0.113.10:8080/acme/tech/not_quality.php?id=";
}
