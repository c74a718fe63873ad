/*
 * Checks IabHelper's reading of billing response codes: a missing RESPONSE_CODE counts as 0 and a
 * Long one is narrowed, a negative or out-of-table code reads Unknown, and getTipsMsg keeps only
 * the quoted text after the colon.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    @Test
    public void responseCodeIsOkWhenAbsentAndReadFromALong() {
        Bundle bundle = new Bundle();
        assertEquals(0, IabHelper.getResponseCodeFromBundle(bundle));
        bundle.putLong("RESPONSE_CODE", 7L);
        assertEquals(7, IabHelper.getResponseCodeFromBundle(bundle));
    }

    @Test
    public void responseDescriptionsAndTips() {
        assertEquals("8:Item Not Owned", IabHelper.getResponseDesc(8));
        assertEquals("-1001:Unknown", IabHelper.getResponseDesc(-1001));
        assertEquals("\"Unknown\"", IabHelper.getTipsMsg(IabHelper.getResponseDesc(-1001)));
    }
}
