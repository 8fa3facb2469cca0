/* Stand-in for ironSource's error type (not served by Maven Central). */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public final String message;

    public IronSourceError(String message) {
        this.message = message;
    }
}
