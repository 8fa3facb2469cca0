/* Stand-in for Glide's DataSource (Glide can't be had here): where a loaded resource came from. */
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL,
    REMOTE
}
