/*
 * Parses every GlideModule that the app manifest names and lets each apply its options to a
 * builder that records each setDecodeFormat call, then expects exactly one call, asking for
 * PREFER_ARGB_8888.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void theManifestsModulePrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        final List<DecodeFormat> formats = new ArrayList<>();
        // Records the format and still delegates to the real builder, so applyOptions behaves as
        // it would in the app.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : new ManifestParser(context).parse()) {
            module.applyOptions(context, builder);
        }
        // A singleton list means no call, a second call or any other format all fail the test.
        assertEquals(Collections.singletonList(DecodeFormat.PREFER_ARGB_8888), formats);
    }
}
