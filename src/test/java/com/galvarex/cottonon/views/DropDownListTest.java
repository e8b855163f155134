package com.galvarex.cottonon.views;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Canvas;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DropDownListTest {
    @Test
    public void mandatoryListDrawsWithAModernTargetSdk() {
        TestSupport.pointAtBackend();
        // What the platform sets from an app's target SDK of 28 or later.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", from(int.class, 28));
        try {
            DropDownList list = new DropDownList(App.CONTEXT);
            list.setMandatory(true);
            list.layout(0, 0, 200, 40);
            list.draw(new Canvas());
        } finally {
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", from(int.class, 22));
        }
    }
}
