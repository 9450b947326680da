package com.lorvevik.chat.unseen.free.hidechat;

/**
 * One kept message: the sender's name and the text.
 */
public class Model {
    private String name;
    private String text;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
