package safe.safestore;

import java.util.Vector;

import unnamed.Logger;

/**
 * Classe che descrive i vettori di item
 *
 */
public abstract class SafeItemList extends Vector {
    protected char separator = '\u0003';
    private Vector items = new Vector();

    public SafeItemList() {
    }

    public SafeItemList(StringBuffer data) {
        this.deserialize(data);
    }

    public final void addItem(SafeBaseRecord item) {
        items.addElement(item);
    }

    public final SafeBaseRecord getItem(int i) {
        return (SafeBaseRecord) items.elementAt(i);
    }

    public int size() {
        return items.size();
    }

    public final StringBuffer serialize() {
        StringBuffer data = new StringBuffer();

        if (items.size() == 0) {
            Logger.log("Vettore senza elementi");
        }

        for (int i = 0; i < items.size(); i++) {
            if (data.length() > 0) {
                data.append(separator);
            }
            data.append(this.getItem(i).serializeBody());
        }
        return data;
    }

    public abstract void deserialize(StringBuffer data);
}
