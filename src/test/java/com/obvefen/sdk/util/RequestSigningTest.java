/*
 * Tests for the request helpers in Utils and CommonUtils and for APIRequester: nested query
 * encoding, parameter sorting, HMAC, and a signed request sent to the stub server. The last test
 * computes the expected signature itself with generateRequestParam and compares it with the one
 * the server received.
 */
package com.obvefen.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvefen.sdk.APIRequester;
import com.obvefen.sdk.StubServerTest;
import com.obvefen.stub.StubApiServer;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class RequestSigningTest extends StubServerTest {

    @Test
    public void nestedQueryEncodesObjectsArraysAndMaps() throws Exception {
        // Keys are percent-encoded while the bracket suffixes added for nesting stay raw, and each
        // array element repeats the key with [].
        assertEquals("a%5Bx%5D[b][]=1&a%5Bx%5D[b][]=2", Utils.buildNestedQuery(new JSONObject("{\"a[x]\":{\"b\":[1,2]}}")));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("x y", "1&2");
        // Form encoding turns the space in the key into + and the & in the value into %26.
        assertEquals("x+y=1%262", Utils.buildNestedQuery(map));
        assertEquals("1%262", Utils.urlEncodeParams(map).get("x y"));
    }

    @Test
    public void paramsSortByNameThenValue() {
        // Names are compared first, so a sorts before ab, and equal names are ordered by value.
        assertEquals("a=1&a=2&ab=0&b=2", Utils.sortParams("b=2&ab=0&a=2&a=1"));
    }

    /**
     * The expected digest pins parseParams' exact output for this message and these two character
     * arrays.
     */
    @Test
    public void hmacJoinsTheKeyParts() throws Exception {
        // RFC 2202, HMAC-SHA1 test case 2
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                CommonUtils.parseParams("what do ya want for nothing?", "Je".toCharArray(), "fe".toCharArray()));
    }

    @Test
    public void requestCarriesParamsTimestampAndSignature() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device[model]", "x1");
        // The signature covers the URL, method and already encoded params, and must equal what
        // sendRequest sends.
        String expected = Utils.generateRequestParam(server.url() + "/signed", "put", "device%5Bmodel%5D=x1");
        APIRequester.getInstance().sendRequest(server.url() + "/signed", "put", params, null);
        waitFor(() -> server.last("/signed") != null);
        StubApiServer.Request request = server.last("/signed");
        assertEquals("PUT", request.method);
        assertTrue(request.params.get("device[model]").startsWith("x1"));
        assertEquals(expected, request.signature);
        // Forty characters is the hex length of a SHA-1 digest.
        assertEquals(40, request.signature.length());
    }
}
