/*
 * Parses text from a scanned code, given as comma-separated key:value pairs, into product, action
 * and token. isCorrect then decides whether the text is a valid login request.
 */
package com.velravik.ipcpad.entity;

public class QRCodeLoginMessage {

    private String product;
    private String action;
    private String token;

    public QRCodeLoginMessage(String code) {
        String[] pairs = code.split(",");
        if (pairs != null) {
            for (String pair : pairs) {
                // Only the part between the first and second colon becomes the value, so
                // "token:a:b" gives "a".
                String keyValue[] = pair.split(":");
                if (keyValue == null)
                    return;
                // skip entries that are not "key:value"
                if (keyValue.length < 2)
                    continue;
                // Unknown keys are ignored, and a repeated key overwrites the earlier value.
                if ("product".equals(keyValue[0]))
                    product = keyValue[1];
                else if ("action".equals(keyValue[0]))
                    action = keyValue[1];
                else if ("token".equals(keyValue[0]))
                    token = keyValue[1];
            }
        }
    }

    public boolean isCorrect() {
        return "velravik_iptv_client".equals(product)
                && "login".equals(action)
                && token != null
                && token.length() == 36
                && token.contains("-");
    }

    public String getToken() {
        return token;
    }
}
