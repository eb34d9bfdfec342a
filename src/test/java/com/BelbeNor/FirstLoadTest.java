/*
 * Checks that the first start of the main screen loads the demo checklist of twelve birds, its
 * family table and the loaded flag, and that the main list shows every bird.
 */
package com.BelbeNor;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FirstLoadTest extends AppHost {

    @Test
    public void firstLoadFillsBirddataAndFamiliesAndTheListShowsThem() {
        BelbeNor main = startMain();

        assertEquals("12", query1("SELECT COUNT(*) FROM birddata"));
        assertEquals("Australian Magpie", query1("SELECT cname FROM birddata WHERE ref='20150'"));
        // four families and ALL
        assertEquals("5", query1("SELECT COUNT(*) FROM ftable"));
        assertEquals("1", query1("SELECT dbloaded FROM prefs"));
        ListView list = (ListView) main.findViewById(R.id.lstMain);
        // Twelve adapter rows match the twelve birddata rows counted above, so nothing is filtered
        // out at first start.
        assertEquals(12, list.getAdapter().getCount());
    }
}
