/*
 * Static logging hooks whose empty bodies make every call a no-op.
 */
package com.raldetra.quoda;

public class ErrorLogger
{
    
    public static void log(String message) {
    }
    
    public static void logException(Exception ex) {
    }

    public static void sendLogs() {
    }
}
