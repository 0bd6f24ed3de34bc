/*
 * Stand-in for Glide's module interface under the obfuscated name the app implements
 * (com.bumptech.glide.d.a): a module sets its options on the builder it is handed.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
