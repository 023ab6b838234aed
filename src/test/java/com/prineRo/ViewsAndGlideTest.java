/*
 * Checks that AspectRatioImageView, set to adjust its height, takes its height from the drawable's
 * shape at the measured width, and that Glide's manifest parsing finds exactly one module,
 * GlideConfiguration, which sets ARGB_8888 decoding.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    @Test
    public void aspectRatioImageViewDerivesItsHeightFromTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // aspectAdjust=height keeps the width it is given and derives the height from it.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "height").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is exactly 400 and the height at most 1000, so the 200x100 bitmap gives 400 *
        // 100 / 200 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        assertEquals(400, view.getMeasuredWidth());
        assertEquals(400 * view.getDrawable().getIntrinsicHeight() / view.getDrawable().getIntrinsicWidth(), view.getMeasuredHeight());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() throws Exception {
        // ManifestParser collects the Glide modules declared as meta-data in the app's manifest.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder has no getter for the decode format, so the private field is read through
        // reflection.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
