/* Stand-in for ironSource's SDK service (not served by Maven Central): the callback of b_2's value. */
package com.ironsource.sdk.service;

public interface d_2 {
    void a(String value);
}
