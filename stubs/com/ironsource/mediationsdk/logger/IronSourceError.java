/* Stand-in for ironSource's error type (not served by Maven Central): the type only. */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
