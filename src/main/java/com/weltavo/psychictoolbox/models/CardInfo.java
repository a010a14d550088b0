package com.weltavo.psychictoolbox.models;

import android.graphics.Bitmap;

/**
 * Base class for card information.
 */
public abstract class CardInfo {
    /**
     * The deck key
     */
    public String Deck;

    /**
     * Number of the card in its deck.
     */
    public int Number;

    /**
     * The position of the card in the current reading/spread/layout.
     */
    public int Position;

    /**
     * The name of the card.
     */
    public String Name;

    /**
     * The path to the card image on the server.
     */
    public String Path;

    /**
     * The downloaded card image
     */
    public Bitmap Image;
}
