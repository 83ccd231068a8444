package com.rentalix.gops.mightyhomeconfig_new;

/**
 * The app level Constants
 */
public interface Constants {
    String CR = "\r";
    String LF = "\n";
    String CRLF = "\r\n";
}
