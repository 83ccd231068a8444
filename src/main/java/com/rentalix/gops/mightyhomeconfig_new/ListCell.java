/*
 * Holds one row of the Wi-Fi list: a network name, a signal level, a category, and a flag that
 * turns the row into a section header. Ordering compares only the category, so sorting groups
 * cells by category whatever their name or level.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.support.annotation.NonNull;

public class ListCell implements Comparable<ListCell> {
    private int level;
    private String name;
    private String category;
    private boolean isSectionHeader;

    ListCell(int lvl, String name, String category) {
        this.level = lvl;
        this.name = name;
        this.category = category;
        this.isSectionHeader = false;
    }

    public String getName() {
        return name;
    }

    String getCategory() {
        return category;
    }

    int getLevel() {
        return level;
    }

    void setToSectionHeader() {
        isSectionHeader = true;
    }

    boolean isSectionHeader() {
        return isSectionHeader;
    }

    @Override
    public int compareTo(@NonNull ListCell other) {
        return category.compareTo(other.category);
    }
}
