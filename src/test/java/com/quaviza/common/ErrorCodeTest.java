package com.quaviza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {
    @Test
    public void toBundleCarriesTheNumericCodeAndEachCodeIsDistinct() {
        Bundle bundle = ErrorCode.ENCRYPTED.toBundle();
        assertEquals(ErrorCode.ENCRYPTED.getCode(), bundle.getInt("errcode", -1));
        assertNotEquals(ErrorCode.SUCCESS.toBundle().getInt("errcode"), bundle.getInt("errcode"));
        HashSet<Integer> codes = new HashSet<Integer>();
        for (ErrorCode code : ErrorCode.values()) {
            codes.add(code.getCode());
        }
        assertEquals(ErrorCode.values().length, codes.size());
    }
}
