/*
 * Deals oracle cards from the server and lists them. onCreate either requests cards using the
 * NUM_CARDS and DECK extras, or, after recreation with cards already in the view model, redraws
 * those. The reply reaches getCardsCallback on the main thread, which parses the JSON array into
 * OracleCard objects, stores them in the view model and builds the views. A parse failure opens
 * ErrorActivity instead. Each card gets an image, a bold heading, its meaning and a spacer, and
 * images are downloaded only when card.Image is still empty.
 */
package com.weltavo.psychictoolbox.views.oracle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.weltavo.psychictoolbox.R;
import com.weltavo.psychictoolbox.models.oracle.OracleCard;
import com.weltavo.psychictoolbox.models.oracle.OracleDealCardsViewModel;
import com.weltavo.psychictoolbox.services.ApiRequest;
import com.weltavo.psychictoolbox.services.ImageLoadService;
import com.weltavo.psychictoolbox.views.ErrorActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OracleDealCardsActivity extends AppCompatActivity {
    /**
     * Passed to ApiRequest.getInstance, so every instance of this activity shares one ApiRequest.
     */
    private static final String API_REQUEST_KEY = "com.weltavo.psychictoolbox.views.oracle.OracleDealCardsActivity";

    /**
     * Bundle key under which ApiRequest stores the reply body and the callback reads it back.
     */
    private static final String GET_CARDS_KEY = "OracleDealCardsActivity.GET_CARDS";

    private ApiRequest apiRequest;

    private OracleDealCardsViewModel oracleDealCardsViewModel;
    LinearLayout linearLayout;
    LinearLayout.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oracle_deal_cards);

        apiRequest = ApiRequest.getInstance(API_REQUEST_KEY);

        linearLayout = findViewById(R.id.linearLayout);
        layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // A single params object, with margins in pixels, is shared by every image and text view
        // added below.
        layoutParams.setMargins(30, 15, 30, 15);

        oracleDealCardsViewModel = new ViewModelProvider(this).get(OracleDealCardsViewModel.class);

        // Fetch the cards again if they were not loaded before the activity was recreated.
        if (savedInstanceState == null || oracleDealCardsViewModel.Cards == null) {
            Intent intent = getIntent();
            Bundle extra = intent.getExtras();
            // The starting Intent must carry extras holding NUM_CARDS and DECK as strings.
            getCards(extra);
        } else {
            displayCards(oracleDealCardsViewModel.Cards);
        }
    }

    private void showError(final String errorMessage) {
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra(ErrorActivity.ERROR_MESSAGE_KEY, errorMessage);

        startActivity(intent);
    }

    private void getCards(Bundle extra) {
        Map<String, String> apiRequestParams = new HashMap<>();
        apiRequestParams.put("f", "oracle");
        apiRequestParams.put("a", "deal_cards");
        // getString does not convert, so a number stored under NUM_CARDS as an int would be read
        // as null.
        apiRequestParams.put("num", extra.getString("NUM_CARDS"));
        apiRequestParams.put("deck", extra.getString("DECK"));

        // Sends pairs like f=oracle, a=deal_cards, num=3 and the deck key, in the map's iteration
        // order.
        apiRequest.getContent(apiRequestParams, getCardsCallback, GET_CARDS_KEY);
    }

    private final Handler getCardsCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            // A failed request leaves no entry, so the empty default reaches the parser, which
            // throws JSONException and routes to the error screen.
            String cardsJson = bundle.getString(GET_CARDS_KEY, "");

            try {
                OracleCard[] cards = parseCardData(cardsJson);

                // Stored before display so that a recreated activity redraws from the view model
                // instead of asking the server again.
                oracleDealCardsViewModel.Cards = cards;

                displayCards(cards);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(e.getMessage());
            }
        }
    };

    /**
     * Expects an array of objects, each holding Deck, Number, Position, Name, Meaning and Path. A
     * missing key or a wrong type throws JSONException, and an empty array yields zero cards.
     */
    private OracleCard[] parseCardData(String cardsJson) throws JSONException {
        JSONArray jsonArray = new JSONArray(cardsJson);

        int numCards = jsonArray.length();
        OracleCard[] cards = new OracleCard[numCards];
        for (int i = 0; i < numCards; i++) {
            OracleCard card = new OracleCard();
            JSONObject jsonCard = (JSONObject) jsonArray.get(i);
            card.Deck = jsonCard.getString("Deck");
            card.Number = jsonCard.getInt("Number");
            card.Position = jsonCard.getInt("Position");
            card.Name = jsonCard.getString("Name");
            card.Meaning = jsonCard.getString("Meaning");
            card.Path = jsonCard.getString("Path");

            cards[i] = card;
        }

        return cards;
    }

    /**
     * Views are appended after any already in linearLayout. Because these are the view model's
     * card objects, a finished download fills their Image, and a later redraw reuses it without
     * downloading again.
     */
    private void displayCards(OracleCard[] cards) {
        for (OracleCard card : cards) {
            ImageView imageView = new ImageView(this);
            if (card.Image == null) {
                ImageLoadService imageLoadService = new ImageLoadService(card, imageView);
                // Every image is fitted to 900 pixels tall and its width follows, e.g. 600x1200
                // becomes 450x900.
                imageLoadService.setMaxHeight(900);
                imageLoadService.getImage();
            } else {
                imageView.setImageBitmap(card.Image);
            }

            linearLayout.addView(imageView, layoutParams);

            // Position 2 with the name Star gives "Card #2: Star".
            String text = "Card #" + card.Position + ": " + card.Name;
            TextView headingText = new TextView(this);
            headingText.setTypeface(null, Typeface.BOLD);
            headingText.setTextSize(20.0f);
            headingText.setText(text);

            linearLayout.addView(headingText, layoutParams);

            TextView tv = new TextView(this);
            tv.setText(card.Meaning);
            linearLayout.addView(tv, layoutParams);

            View spacer = new View(this);
            spacer.setMinimumHeight(50);

            linearLayout.addView(spacer);
        }
    }
}
