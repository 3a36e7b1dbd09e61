/*
 * Under Robolectric, looks up every public int field of R's nested classes, except R.styleable, in
 * the app's resources and requires each id that resolves to carry the name package:type/field.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** Every resource the apk has under an R.java name answers to R.java's id for that name. */
    @Test
    public void resourcesHaveTheIdsOfTheAuthorsRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type == R.styleable.class) {
                continue;
            }
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                String name;
                try {
                    name = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    // Ids the resources don't know are skipped, not failed.
                    continue;
                }
                assertEquals("com.lorvenia.tripschedule:" + type.getSimpleName() + "/" + field.getName(), name);
                checked++;
            }
        }
        // Because unknown ids are skipped, this floor keeps the test from passing when few or no
        // ids resolve at all.
        assertTrue(checked > 150);
    }
}
