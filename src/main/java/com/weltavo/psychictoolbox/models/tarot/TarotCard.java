package com.weltavo.psychictoolbox.models.tarot;

import com.weltavo.psychictoolbox.models.CardInfo;

/**
 * Class for holding information for tarot cards.
 */
public class TarotCard extends CardInfo {
    /**
     * Indica si la carta está invertida.
     */
    public boolean Reversed;

    /**
     * The general meaning of the card.
     */
    public String GeneralMeaning;

    /**
     * The position-specific meaning of the card.
     */
    public String SpecificMeaning;
}
