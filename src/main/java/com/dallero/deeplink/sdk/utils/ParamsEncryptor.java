/*
 * Builds a compact JWT whose payload is the parameter map rendered as JSON, signed with
 * HMAC-SHA256 using the given key, which jjwt reads as Base64 text.
 */
package com.dallero.deeplink.sdk.utils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParamsEncryptor {

    public String encryptParams(String encryptionKey, Map<String, Object> paramsData) {

        JSONObject jsonObject = new JSONObject(paramsData);

        Map<String, Object> map = new HashMap<>();
        map.put("alg", "HS256");

        // Signed JWT in compact form
        return Jwts.builder().setHeader(map).setPayload(jsonObject.toString()).signWith(SignatureAlgorithm.HS256, encryptionKey).compact();
    }
}
