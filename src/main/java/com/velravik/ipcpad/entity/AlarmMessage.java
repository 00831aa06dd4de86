/*
 * Holds one alarm message's fields, and turns its numeric type into a localized label through the
 * context's string resources. Codes 0 to 5 each map to one label.
 */
package com.velravik.ipcpad.entity;

import android.content.Context;

import com.velravik.ipcpad.R;

public class AlarmMessage {
    public String title;
    public String daId;

    public int num;
    public int type;
    public String content;
    public String sendTime;
    public String sendType;

    public String getType(Context context) {

        int id;
        switch (type) {
        case 0:
            id = R.string.main_more_message_type_push;
            break;

        case 1:
            id = R.string.main_more_message_type_sport;
            break;

        case 2:
            id = R.string.main_more_message_type_sound;
            break;

        case 3:
            id = R.string.main_more_message_type_io;
            break;
        case 4:
            id = R.string.main_more_message_type_cover;
            break;
        case 5:
            id = R.string.main_more_message_type_other;
            break;
        // Any code outside 0 to 5 gives an empty string, not an exception.
        default:
            return "";
        }
        return context.getString(id);
    }
}
