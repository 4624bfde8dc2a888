package com.galnotra.sdk.base.downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Items in the order they were appended, each with the arguments given with it.
 */
public class Batch<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Object[]> itemArgs = new ArrayList<>();

    public void appendItem(T item, Object... args) {
        items.add(item);
        itemArgs.add(args);
    }

    public Object[] getArgsAt(int index) {
        return itemArgs.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public T getItemAt(int index) {
        return items.get(index);
    }
}
