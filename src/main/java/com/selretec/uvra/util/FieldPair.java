/*
 * Holds one compared pair: the value from the original object, the value from the current one, the
 * lowercased dotted path where it was found, and its ObjectStatus. ContractDiffUtility stores
 * these as map values and also queues them as work items, where the path becomes the prefix for
 * nested keys. Constructors without a status default to SAME, and the two-argument form sets the
 * empty path used for the root.
 */
package com.selretec.uvra.util;

public class FieldPair<K> {

    private K original;
    private K current;
    private String path = "";
    private ObjectStatus objectStatus;

    public FieldPair(K original, K current, String path, ObjectStatus status) {
        this.original = original;
        this.current = current;
        this.path = path;
        this.objectStatus = status;
    }

    public FieldPair(K original, K current, String path) {
        this.original = original;
        this.current = current;
        this.path = path;
        this.objectStatus = ObjectStatus.SAME;
    }

    public FieldPair(K original, K current) {
        this.original = original;
        this.current = current;
        this.path = "";
        setObjectStatus(ObjectStatus.SAME);
    }

    public K getOriginal() {
        return original;
    }

    public K getCurrent() {
        return current;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ObjectStatus getObjectStatus() {
        return objectStatus;
    }

    public void setObjectStatus(ObjectStatus status) {
        this.objectStatus = status;
    }

    @Override
    public String toString() {
        return "FieldPair [original=" + original + ", current=" + current + ", path=" + path + ", objectStatus=" + objectStatus + "]";
    }
}
