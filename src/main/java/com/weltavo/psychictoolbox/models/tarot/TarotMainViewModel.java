package com.weltavo.psychictoolbox.models.tarot;

import androidx.lifecycle.ViewModel;

import com.weltavo.psychictoolbox.models.DeckInfo;

/**
 * View model for the tarot main activity.
 */
public class TarotMainViewModel extends ViewModel {
    /**
     * The list of tarot decks.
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
