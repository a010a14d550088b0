package com.weltavo.psychictoolbox.models.oracle;

import androidx.lifecycle.ViewModel;

/**
 * View model for the oracle deal cards activity.
 */
public class OracleDealCardsViewModel extends ViewModel {
    /**
     * The oracle cards to be displayed.
     */
    public OracleCard[] Cards;
}
