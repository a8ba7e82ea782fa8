/*
 * Checks that the manifest declares exactly one Glide module, GlideConfiguration, and that
 * applying its options sets the builder's decode format to PREFER_ARGB_8888. ManifestParser reads
 * the modules from the manifest's meta-data entries, which is where Glide finds them at start.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModuleAsksForArgb8888() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());

		GlideBuilder builder = new GlideBuilder(context);
		modules.get(0).applyOptions(context, builder);
		// The format is read from GlideBuilder's private decodeFormat field through reflection. If
		// that field is absent, getDeclaredField throws NoSuchFieldException and the test errors.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
