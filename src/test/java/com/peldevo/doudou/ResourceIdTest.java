/*
 * Walks every nested class of R through reflection, compares each static int id with the entry the
 * runtime resource table holds at that id, and prints how many ids were checked.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.teltenex.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Guards the pins in public.xml: every resource the table holds sits at its R.java id.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {

	@Test
	public void everyResourceHasItsRJavaId() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// Styleable fields are skipped because they hold attribute indexes and arrays
				// rather than resource ids.
				if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
						|| type.getSimpleName().equals("styleable")) {
					continue;
				}
				int id = field.getInt(null);
				String name;
				try {
					name = resources.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
				// Resource names may contain dots, which the R field names write as underscores,
				// so a style named "A.B" must match field A_B.
				assertEquals(type.getSimpleName() + "." + field.getName(), field.getName(), name.replace('.', '_'));
				checked++;
			}
		}
		System.out.println("resource ids checked: " + checked);
	}
}
