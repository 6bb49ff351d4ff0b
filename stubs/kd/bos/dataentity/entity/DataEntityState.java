// Stand-in for the host platform: the change flags of one data entity.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;
    private int entryStartRowIndex;
    private int entryPageSize;

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public void setBizChanged(boolean changed) {
        if (!changed) {
            bizChanged.clear();
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void setBizChangeFlags(long[] flags) {
        bizChanged.clear();
        bizChanged.or(BitSet.valueOf(flags));
    }

    public long[] getBizChangeFlags() {
        return bizChanged.toLongArray();
    }

    /** Not dirty: no field counts as changed. */
    public void setDirty(boolean dirty) {
        if (!dirty) {
            bizChanged.clear();
        }
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public int getEntryStartRowIndex() {
        return entryStartRowIndex;
    }

    public void setEntryStartRowIndex(int entryStartRowIndex) {
        this.entryStartRowIndex = entryStartRowIndex;
    }

    public int getEntryPageSize() {
        return entryPageSize;
    }

    public void setEntryPageSize(int entryPageSize) {
        this.entryPageSize = entryPageSize;
    }

    public void setEntryStartRowIndex(String entryKey, int entryStartRowIndex) {
        this.entryStartRowIndex = entryStartRowIndex;
    }

    public void setEntryPageSize(String entryKey, int entryPageSize) {
        this.entryPageSize = entryPageSize;
    }
}
