/*
 * Mutable box for one object, the item type of ResponseQueue.
 */
package jpos.device;

public final class ObjectHolder {
    public Object value;

    public ObjectHolder(Object object) {
        this.value = object;
    }
}
