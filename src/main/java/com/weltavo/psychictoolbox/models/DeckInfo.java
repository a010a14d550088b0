/*
 * Holds one deck's settings; toString returns LongName, so anything that lists decks by their
 * string form shows the long names.
 */
package com.weltavo.psychictoolbox.models;

import androidx.annotation.NonNull;

public class DeckInfo {
    public String ShortName;
    public String LongName;
    public int TotalCards;
    public boolean Reversible;
    public boolean Enabled;

    @NonNull
    @Override
    public String toString() {
        return LongName;
    }
}
