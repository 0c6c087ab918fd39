/*
 * Data holder for one chat message. MessageSyncer sets sender, owner, type, content, update time
 * and the read flag before ChatDao stores it. The fields it does not set keep the Java defaults of
 * 0 and false.
 */
package com.torvitro.hitmeup.model;

public class Message {
    private int messageId;
    /**
     * MessageSyncer sets this to the signed-in user's id for every message, whoever sent it.
     */
    private int userId;
    private int senderId;
    private int receiverId;
    /**
     * Compared with ChatDao.MessageType.TYPE_PICTURE's string; for that type content holds the
     * picture url, otherwise the message text.
     */
    private String type;
    private String content;
    /**
     * Copied as is from the server's updated_at field.
     */
    private long updatedAt;
    private boolean read;
    private boolean sent;
    private boolean synced;
    private boolean hidden;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getType() {
        return type;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getContent() {
        return content;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public int getSenderId() {
        return senderId;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isHidden() {
        return hidden;
    }
}
