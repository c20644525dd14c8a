/*
 * Data holder for a version check: a list of messages with title, body, link and identifier
 * fields, the latest Android version with release notes, and a credit offer number.
 */
package com.fenbetec.version;

import java.util.ArrayList;
import java.util.List;

public class VersionCheckBean {
    public List<Message> messages = new ArrayList<Message>();
    
    /**
     * Inner, not static, so each Message needs an enclosing bean to be created.
     */
    public class Message{
        public String title;
        public String body;
        public String link;
        public String linkTitle;
        public String date;
        public String identifier;
    }
    
    Latest latest;
    int mtCreditOffer;

    public class Latest{
        Android android;
    };
    public static class Android{
        String version;
        String releaseNotes;
    };      
}
