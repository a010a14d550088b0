package com.weltavo.psychictoolbox.models.tarot;

import androidx.lifecycle.ViewModel;

/**
 * View model for the tarot deal cards activity.
 */
public class TarotDealCardsViewModel extends ViewModel {
    /**
     * The tarot cards to be displayed.
     */
    public TarotCard[] Cards;
}
