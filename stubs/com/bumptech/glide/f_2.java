/*
 * Stand-in for Glide's builder under the obfuscated name the app uses (com.bumptech.glide.f_2):
 * holds the options a module sets. g is the decode format, unset until a module sets it.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g;
}
