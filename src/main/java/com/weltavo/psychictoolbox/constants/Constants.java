/*
 * Holds the server base address that the API requests, image downloads and web page all build on.
 */
package com.weltavo.psychictoolbox.constants;

public class Constants {
    private Constants(){
    }

    public static final String HOST_URL = "https://cards-api.example";
}
