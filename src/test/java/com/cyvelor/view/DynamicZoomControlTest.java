package com.cyvelor.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DynamicZoomControlTest {

    @Test
    public void zoomAndPanStayWithinTheImage() {
        DynamicZoomControl control = new DynamicZoomControl();
        AspectQuotient aspectQuotient = new AspectQuotient();
        // an image twice as wide, relatively, as the view: at zoom 1 it fills the width only
        aspectQuotient.updateAspectQuotient(100, 100, 200, 100);
        control.setAspectQuotient(aspectQuotient);

        // A factor of 100 asks for far more than the limit; the assertion expects the zoom clamped
        // to 8.
        control.zoom(100f, 0.5f, 0.5f);
        assertEquals(8f, control.getZoomState().getZoom(), 0f);

        // at zoom 8 the view shows 1/8 of the width and 1/4 of the height
        control.pan(10f, -10f);
        // The centre stops half a shown width (1/16) inside the far edge in x, and half a shown
        // height (1/8) inside the near edge in y.
        assertEquals(1 - 1 / 16f, control.getZoomState().getPanX(), 1e-6f);
        assertEquals(1 / 8f, control.getZoomState().getPanY(), 1e-6f);
    }
}
