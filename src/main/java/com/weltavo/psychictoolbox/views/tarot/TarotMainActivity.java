/*
 * Sets up the tarot screen, where the user picks a deck, a card count, whether reversals are
 * allowed and an optional question, then passes them to TarotDealCardsActivity. A fresh start
 * requests the card limit and, only after it parses, the deck list, under one progress dialog.
 * Both replies arrive on main-looper Handlers that fill the view model and the widgets. Picking a
 * deck enables or disables the reversals checkbox according to the deck's Reversible flag. After a
 * recreation with decks loaded, the widgets are rebuilt from the view model instead.
 */
package com.weltavo.psychictoolbox.views.tarot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.weltavo.psychictoolbox.R;
import com.weltavo.psychictoolbox.models.DeckInfo;
import com.weltavo.psychictoolbox.models.InputFilterMinMax;
import com.weltavo.psychictoolbox.models.tarot.TarotMainViewModel;
import com.weltavo.psychictoolbox.services.ApiRequest;
import com.weltavo.psychictoolbox.views.ErrorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TarotMainActivity extends AppCompatActivity {
    /**
     * Passed to ApiRequest.getInstance so this screen gets its own request object.
     */
    private final static String API_REQUEST_KEY = "com.weltavo.psychictoolbox.views.tarot.TarotMainActivity";

    private Spinner spinnerDecks;
    private ProgressDialog progressDialog;
    private ApiRequest apiRequest;
    private TarotMainViewModel tarotMainViewModel;
    private AlertDialog.Builder builder;

    /**
     * Given to getContent along with the request, and used again by the handler to read the reply
     * out of the message data.
     */
    private final static String MAX_CARDS_KEY = "TarotMainActivity.MAX_CARDS";
    /**
     * Bound to the main looper, so it may update views directly. On success it stores the limit
     * and starts the deck request, leaving the progress dialog up for that step.
     */
    private final Handler getMaxCardsCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String numCards = bundle.getString(MAX_CARDS_KEY);
            // Anything but a plain decimal integer, a failed request's null included, ends the
            // loading on the error screen.
            int maxCards;
            try {
                maxCards = Integer.parseInt(numCards);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                showError(e.getMessage());
                return;
            }
            tarotMainViewModel.MaxCards = maxCards;

            // Uses the reply text itself, so a reply of "10" shows the num_cards string followed
            // by " (1 to 10):".
            String enterNumberTxt = getResources().getString(R.string.num_cards) + " (1 to " + numCards + "):";
            textViewNumCards.setText(enterNumberTxt);

            // Replaces any earlier filters, bounding the typed count by 1 and the server's limit.
            editTextNumberOfCards.setFilters(new InputFilter[] { new InputFilterMinMax(1, maxCards) });

            downloadDecks();
        }
    };

    private final static String DECK_INFO_KEY = "TarotMainActivity.DECK_INFO";
    /**
     * Second step of the load chain, reached only after the card limit parsed.
     */
    private final Handler downloadDecksCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            // A missing reply falls back to "", which new JSONArray rejects with a JSONException,
            // so it ends on the error screen like malformed data.
            String deckInfo = bundle.getString(DECK_INFO_KEY, "");

            try {
                DeckInfo[] decks = parseDeckData(deckInfo);
                tarotMainViewModel.Decks = decks;
                // A new deck list starts at its first entry; from then on the listener keeps this
                // index current.
                tarotMainViewModel.SelectedIndex = 0;

                // ArrayAdapter shows each DeckInfo by its toString.
                ArrayAdapter<DeckInfo> adapter = new ArrayAdapter<>(TarotMainActivity.this, android.R.layout.simple_spinner_item, decks);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerDecks.setAdapter(adapter);
                // Set after the adapter, so the reversal rule and the index tracking apply to the
                // spinner's selections.
                spinnerDecks.setOnItemSelectedListener(spinnerDecksOnItemSelected);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(e.getMessage());
            } finally {
                // Runs on success and on parse failure alike, closing the dialog opened in
                // getMaxCards.
                progressDialog.dismiss();
            }
        }
    };

    private TextView textViewNumCards;
    private EditText editTextNumberOfCards;
    private CheckBox checkBoxAllowReversals;

    /**
     * Tracks the chosen deck and keeps the reversals checkbox in line with it. Trace: with the box
     * checked, picking a non-reversible deck saves true, then clears and disables the box. Picking
     * a reversible deck later enables the box and checks it again. The isEnabled tests mean that
     * picking another deck of the same kind leaves the saved state alone.
     */
    private final AdapterView.OnItemSelectedListener spinnerDecksOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            // Items in this adapter are DeckInfo objects.
            DeckInfo selectedDeck = (DeckInfo) adapterView.getItemAtPosition(pos);

            // Reversals only apply to reversible decks; remember the choice while disabled
            if (selectedDeck.Reversible) {
                if (!checkBoxAllowReversals.isEnabled()) {
                    checkBoxAllowReversals.setEnabled(true);
                    checkBoxAllowReversals.setChecked(lastCheckedState);
                }
            }
            else {
                if (checkBoxAllowReversals.isEnabled()) {
                    lastCheckedState = checkBoxAllowReversals.isChecked();
                    checkBoxAllowReversals.setChecked(false);
                    checkBoxAllowReversals.setEnabled(false);
                }
            }

            tarotMainViewModel.SelectedIndex = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * The checkbox state saved when a non-reversible deck disabled the box, and put back when a
     * reversible deck re-enables it.
     */
    private boolean lastCheckedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarot_main);

        builder = new AlertDialog.Builder(this);

        textViewNumCards = findViewById(R.id.textViewNumCards);
        editTextNumberOfCards = findViewById(R.id.editTextNumberOfCards);
        spinnerDecks = findViewById(R.id.spinnerDecks);
        checkBoxAllowReversals = findViewById(R.id.checkBoxAllowReversals);

        apiRequest = ApiRequest.getInstance(API_REQUEST_KEY);
        // Seeded from the checkbox's starting value, so it holds a value before any deck disables
        // the box.
        lastCheckedState = checkBoxAllowReversals.isChecked();

        tarotMainViewModel = new ViewModelProvider(this).get(TarotMainViewModel.class);

        // A fresh start contacts the server, as does a recreation before the decks arrived.
        // Otherwise MaxCards and Decks come from the view model.
        if (savedInstanceState == null || tarotMainViewModel.Decks == null) {
            if (apiRequest.checkInternetConnection(this)) {
                getMaxCards();
            } else {
                showError("Network not available!");
            }

            // Sets the starting count of 3 whether or not the network check passed.
            editTextNumberOfCards.setText("3");
        } else {
            // Rebuilds the label and filter from the stored limit, matching what
            // getMaxCardsCallback set before the recreation.
            int MaxCards = tarotMainViewModel.MaxCards;
            String enterNumberTxt = getResources().getString(R.string.num_cards) + " (1 to " + MaxCards + "):";
            textViewNumCards.setText(enterNumberTxt);
            editTextNumberOfCards.setFilters(new InputFilter[] { new InputFilterMinMax(1, MaxCards) });

            ArrayAdapter<DeckInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tarotMainViewModel.Decks);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDecks.setAdapter(adapter);
            spinnerDecks.setOnItemSelectedListener(spinnerDecksOnItemSelected);
            // Restores the deck the user had picked, as last written by the listener.
            spinnerDecks.setSelection(tarotMainViewModel.SelectedIndex);
        }
    }

    @Override
    protected void onDestroy() {
        // A loading dialog left up when the screen goes, as on rotation, would leak its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens ErrorActivity with the message. This activity is not finished, so it stays beneath the
     * error screen.
     */
    private void showError(String errorMessage) {
        Intent intent = new Intent(TarotMainActivity.this, ErrorActivity.class);
        intent.putExtra(ErrorActivity.ERROR_MESSAGE_KEY, errorMessage);

        startActivity(intent);
    }

    /**
     * Reuses the one builder, so each call overwrites the previous title, message and button
     * before creating a new dialog; the Ok button only closes it.
     */
    private void showAlert(String title, String message) {
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
            // Nothing to do here...
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void getMaxCards() {
        // Kept in a field so the deck handler, the error path and onDestroy can all dismiss it.
        progressDialog = ProgressDialog.show(this, "", "Retrieving tarot deck data.");

        String apiMethod = "?f=tarot&a=max_cards";
        // The reply comes back to getMaxCardsCallback under MAX_CARDS_KEY.
        apiRequest.getContent(apiMethod, getMaxCardsCallback, MAX_CARDS_KEY);
    }

    private void downloadDecks() {
        String apiMethod = "?f=tarot&a=get_decks";
        apiRequest.getContent(apiMethod, downloadDecksCallback, DECK_INFO_KEY);
    }

    /**
     * Turns a JSON array of deck objects into DeckInfo in the same order; Reversible later drives
     * the checkbox. A missing key or a value of the wrong type throws JSONException, and "[]"
     * gives an empty spinner.
     */
    private DeckInfo[] parseDeckData(String deckInfo) throws JSONException {
        JSONArray jsonDeckInfo = new JSONArray(deckInfo);

        int numDecks = jsonDeckInfo.length();

        DeckInfo[] decks = new DeckInfo[numDecks];

        for (int i=0; i < numDecks; i++) {
            DeckInfo deck = new DeckInfo();

            // Each element is expected to be a JSON object.
            JSONObject jsonObject = (JSONObject) jsonDeckInfo.get(i);
            deck.ShortName = jsonObject.getString("ShortName");
            deck.LongName = jsonObject.getString("LongName");
            deck.TotalCards = jsonObject.getInt("TotalCards");
            deck.Reversible = jsonObject.getBoolean("Reversible");
            deck.Enabled = jsonObject.getBoolean("Enabled");

            decks[i] = deck;
        }

        return decks;
    }

    /**
     * Checks the form and starts TarotDealCardsActivity with the count as typed text, the deck's
     * ShortName, the reversal flag and the question. For a non-reversible deck the listener has
     * cleared the box, so ALLOW_REVERSALS is false.
     */
    public void dealCards(View view) {
        String numberOfCards = editTextNumberOfCards.getText().toString();

        if (numberOfCards.equals("")) {
            showAlert("Error", "You must specify the number of cards!");
            return;
        }

        // The question may be left empty; the deal screen then shows a general-reading heading.
        EditText editTextYourQuestion = findViewById(R.id.editTextYourQuestion);
        DeckInfo selectedDeck = (DeckInfo) spinnerDecks.getSelectedItem();
        // No decks were loaded, as when the network was down.
        if (selectedDeck == null) {
            showAlert("Error", "You must select a deck!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("NUM_CARDS", numberOfCards);
        bundle.putString("DECK", selectedDeck.ShortName);
        bundle.putBoolean("ALLOW_REVERSALS", checkBoxAllowReversals.isChecked());
        bundle.putString("YOUR_QUESTION", editTextYourQuestion.getText().toString());

        Intent intent = new Intent(TarotMainActivity.this, TarotDealCardsActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Opens the deck browsing page in whatever app handles the link.
     */
    public void openBrowseDecksPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://cards.example/?p=tarot&a=browse"));

        startActivity(intent);
    }
}
