/*
 * Stand-in for Glide's DecodeFormat: the bitmap format a module asks for.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
