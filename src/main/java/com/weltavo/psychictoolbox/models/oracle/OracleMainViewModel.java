package com.weltavo.psychictoolbox.models.oracle;

import androidx.lifecycle.ViewModel;

import com.weltavo.psychictoolbox.models.DeckInfo;

/**
 * View model for the oracle main activity.
 */
public class OracleMainViewModel extends ViewModel {
    /**
     * The list of oracle decks.
     */
    public DeckInfo[] Decks;

    /**
     * The index of the most recently selected deck.
     */
    public int SelectedIndex = 0;

    /**
     * The max number of cards.
     */
    public int MaxCards;
}
