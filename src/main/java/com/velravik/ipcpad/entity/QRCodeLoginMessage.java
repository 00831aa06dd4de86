package com.velravik.ipcpad.entity;

public class QRCodeLoginMessage {

    private String product;
    private String action;
    private String token;

    /**
     * Reads comma-separated "key:value" pairs; unknown keys are ignored and a repeated key keeps
     * its last value. A value containing ':' keeps only the text before its next colon.
     */
    public QRCodeLoginMessage(String code) {
        String[] str = code.split(",");
        if (str != null) {
            for (String s : str) {
                String s1[] = s.split(":");
                if (s1 == null)
                    return;
                // skip entries that are not "key:value"
                if (s1.length < 2)
                    continue;
                if ("product".equals(s1[0]))
                    product = s1[1];
                else if ("action".equals(s1[0]))
                    action = s1[1];
                else if ("token".equals(s1[0]))
                    token = s1[1];
            }
        }
    }

    /**
     * Every field must be present; the token must be exactly 36 characters and contain at least
     * one '-'.
     */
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
