/*
 * Shows a tarot reading: a heading with the user's question, or a general-reading heading,
 * followed by one block per dealt card with its image, name and meanings. The deal is requested
 * from the server using the extras set by TarotMainActivity. The reply arrives on a main-looper
 * Handler, is parsed into TarotCard objects, stored in the view model and then displayed. After a
 * recreation with cards already held, it shows them again without a new request. All content is
 * built in code and appended in order to one LinearLayout.
 */
package com.weltavo.psychictoolbox.views.tarot;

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
import com.weltavo.psychictoolbox.models.tarot.TarotCard;
import com.weltavo.psychictoolbox.models.tarot.TarotDealCardsViewModel;
import com.weltavo.psychictoolbox.services.ApiRequest;
import com.weltavo.psychictoolbox.services.ImageLoadService;
import com.weltavo.psychictoolbox.views.ErrorActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TarotDealCardsActivity extends AppCompatActivity {
    /**
     * Passed to ApiRequest.getInstance so this screen gets its own request object.
     */
    private final static String API_REQUEST_KEY = "com.weltavo.psychictoolbox.views.tarot.TarotDealCardsActivity";

    private ApiRequest apiRequest;
    private TarotDealCardsViewModel tarotDealCardsViewModel;

    /**
     * Given to getContent with the request, and used by the handler to read the reply text.
     */
    private final static String GET_CARDS_KEY = "TarotDealCardsActivity.GET_CARDS";
    /**
     * Runs on the UI thread through the main looper. The cards are stored before they are
     * displayed, so a later recreation reuses them. Malformed data, or a missing reply read as "",
     * goes to the error screen.
     */
    private final Handler getCardsCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String cardData = bundle.getString(GET_CARDS_KEY, "");

            try {
                TarotCard[] arrayCards = parseCardData(cardData);
                tarotDealCardsViewModel.Cards = arrayCards;

                displayCards(arrayCards);
            }
            catch (JSONException e) {
                e.printStackTrace();
                showError(e.getMessage());
            }
        }
    };

    /**
     * Every view on this screen is appended here, top to bottom, in the order it is created.
     */
    LinearLayout linearLayout;
    /**
     * Shared by every view added with params, giving each the same margins; the spacers are added
     * without it.
     */
    LinearLayout.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarot_deal_cards);

        apiRequest = ApiRequest.getInstance(API_REQUEST_KEY);

        linearLayout = findViewById(R.id.linearLayout);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(30, 15, 30, 15);

        tarotDealCardsViewModel = new ViewModelProvider(this).get(TarotDealCardsViewModel.class);

        // Requires extras holding a YOUR_QUESTION string, as TarotMainActivity sets.
        Bundle bundle = getIntent().getExtras();

        String yourQuestion = bundle.getString("YOUR_QUESTION");
        // Trimmed only to test for a blank question, so "   " counts as blank and gets the
        // general-reading heading; the heading below shows the untrimmed text.
        yourQuestion = yourQuestion.trim();

        TextView yourQuestionLabel = new TextView(this);
        yourQuestionLabel.setTypeface(null, Typeface.BOLD);
        yourQuestionLabel.setTextSize(20);

        if (yourQuestion.equals("")) {
            yourQuestionLabel.setText(R.string.general_reading);
            linearLayout.addView(yourQuestionLabel, layoutParams);
        }
        else {
            yourQuestionLabel.setText(R.string.your_question);
            linearLayout.addView(yourQuestionLabel, layoutParams);

            TextView yourQuestionTextView = new TextView(this);
            yourQuestionTextView.setText(bundle.getString("YOUR_QUESTION"));
            linearLayout.addView(yourQuestionTextView, layoutParams);
        }

        // Gap between the heading and the first card.
        View spacer = new View(this);
        spacer.setMinimumHeight(50);
        linearLayout.addView(spacer);

        // A fresh start requests a deal, as does a recreation before the cards arrived. Otherwise
        // recreation reuses the cards held in the view model, so the same cards are shown again.
        if (savedInstanceState == null || tarotDealCardsViewModel.Cards == null) {
            getCards(bundle);
        } else {
            displayCards(tarotDealCardsViewModel.Cards);
        }

    }

    private void showError(String errorMessage) {
        Intent intent = new Intent(TarotDealCardsActivity.this, ErrorActivity.class);
        intent.putExtra(ErrorActivity.ERROR_MESSAGE_KEY, errorMessage);

        startActivity(intent);
    }

    /**
     * Builds the deal request from the main screen's extras, passing NUM_CARDS and DECK on
     * unchanged as strings.
     */
    private void getCards(Bundle bundle) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("f", "tarot");
        parameters.put("a", "deal_cards");
        parameters.put("num", bundle.getString("NUM_CARDS"));
        parameters.put("deck", bundle.getString("DECK"));
        // The flag is passed in as a boolean extra
        parameters.put("reversals", String.valueOf(bundle.getBoolean("ALLOW_REVERSALS")));

        // This overload takes the query as a map; the reply comes back to getCardsCallback under
        // GET_CARDS_KEY.
        apiRequest.getContent(parameters, getCardsCallback, GET_CARDS_KEY);
    }

    /**
     * Turns the JSON array of dealt cards into TarotCard objects in reply order. All eight fields
     * are required, and a missing key or a value of the wrong type throws JSONException. Image is
     * not assigned here.
     */
    private TarotCard[] parseCardData(String cardData) throws JSONException {
        JSONArray jsonCardData = new JSONArray(cardData);

        int numCards = jsonCardData.length();

        TarotCard[] arrayCards = new TarotCard[numCards];

        for (int i=0; i < numCards; i++) {
            TarotCard tarotCard = new TarotCard();

            JSONObject jsonObject = (JSONObject) jsonCardData.get(i);
            tarotCard.Deck = jsonObject.getString("Deck");
            tarotCard.Number = jsonObject.getInt("Number");
            tarotCard.Position = jsonObject.getInt("Position");
            tarotCard.Reversed = jsonObject.getBoolean("Reversed");
            tarotCard.Name = jsonObject.getString("Name");
            tarotCard.GeneralMeaning = jsonObject.getString("GeneralMeaning");
            tarotCard.SpecificMeaning = jsonObject.getString("SpecificMeaning");
            tarotCard.Path = jsonObject.getString("Path");

            arrayCards[i] = tarotCard;
        }

        return arrayCards;
    }

    /**
     * Appends one block per card: the image, a bold heading, the meanings, then a spacer. For
     * example, Position 2 with Name "Moon" gives the heading "Card #2: Moon".
     */
    private void displayCards(TarotCard[] arrayCards) {
        for (TarotCard tarotCard : arrayCards) {
            ImageView imageView = new ImageView(this);

            // A card with no bitmap has its image fetched by ImageLoadService into this new
            // ImageView, with a maximum height of 900; otherwise the held bitmap is shown
            // directly.
            if (tarotCard.Image == null) {
                ImageLoadService imageLoadService = new ImageLoadService(tarotCard, imageView);
                imageLoadService.setMaxHeight(900);
                imageLoadService.getImage();
            }
            else
                imageView.setImageBitmap(tarotCard.Image);

            linearLayout.addView(imageView, layoutParams);

            String cardName = "Card #" + tarotCard.Position + ": " + tarotCard.Name;

            TextView cardNameTextView = new TextView(this);
            cardNameTextView.setTypeface(null, Typeface.BOLD);
            cardNameTextView.setTextSize(20);
            cardNameTextView.setText(cardName);
            linearLayout.addView(cardNameTextView, layoutParams);

            // With an empty general meaning, only the specific meaning is shown, unlabelled.
            // Otherwise both meanings appear, each under its own bold label.
            if (tarotCard.GeneralMeaning.equals("")) {
                TextView meaningTextView = new TextView(this);
                meaningTextView.setText(tarotCard.SpecificMeaning);
                linearLayout.addView(meaningTextView, layoutParams);
            }
            else {
                TextView generalLabel = new TextView(this);
                generalLabel.setTypeface(null, Typeface.BOLD);
                generalLabel.setTextSize(16);
                generalLabel.setText(R.string.general_meaning);
                linearLayout.addView(generalLabel, layoutParams);

                TextView generalMeaning = new TextView(this);
                generalMeaning.setText(tarotCard.GeneralMeaning);
                linearLayout.addView(generalMeaning, layoutParams);

                TextView specificLabel = new TextView(this);
                specificLabel.setTypeface(null, Typeface.BOLD);
                specificLabel.setTextSize(16);
                specificLabel.setText(R.string.specific_meaning);
                linearLayout.addView(specificLabel, layoutParams);

                TextView specificMeaning = new TextView(this);
                specificMeaning.setText(tarotCard.SpecificMeaning);
                linearLayout.addView(specificMeaning, layoutParams);
            }

            View spacer = new View(this);
            spacer.setMinimumHeight(50);
            linearLayout.addView(spacer);
        }

    }
}
