package com.weltavo.psychictoolbox.models.oracle;

import com.weltavo.psychictoolbox.models.CardInfo;

/**
 * Class for holding information for oracle cards.
 */
public class OracleCard extends CardInfo {
    /**
     * The meaning of the card.
     */
    public String Meaning;
}
