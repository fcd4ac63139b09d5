package com.quatera.pokey.model;

/**
 * A record that ObjectStorage keeps as a file, holding its form-encoded payload, until it is sent.
 */
public abstract class StorableModel {
    /** A file name unique to this record. */
    public abstract String getFilename();

    /** Appends the record's fields with Http.addToPayload. */
    public abstract void addHttpParameters(StringBuilder httpData);
}
