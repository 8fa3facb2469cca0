/* Stand-in for Glide's Target (Glide can't be had here): what a resource is loaded into. */
package com.bumptech.glide.request.target;

public interface Target<R> {
}
