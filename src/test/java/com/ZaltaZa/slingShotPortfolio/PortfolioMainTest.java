package com.ZaltaZa.slingShotPortfolio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortfolioMainTest {
    @Test
    public void startShowsDrawerLayoutAndContainers() {
        PortfolioMain main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        assertTrue(main.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        assertNotNull(main.findViewById(R.id.contentFrame));
        assertNotNull(main.findViewById(R.id.leftDrawer));
        assertNotNull(main.findViewById(R.id.fileTransferDrawerContainer));
        assertNotNull(main.findViewById(R.id.thumbUpDownPanel));
    }
}
