/*
 * Sets up the oracle screen, where the user picks a deck and a number of cards and then hands both
 * to OracleDealCardsActivity. On a fresh start it asks the server for the card limit. Only once
 * that reply parses does it ask for the deck list, and one progress dialog covers both requests.
 * Replies arrive as Messages on main-looper Handlers, which fill the view model, the count label,
 * the input filter and the spinner. After a recreation with decks already loaded, onCreate
 * rebuilds the same widgets from the view model without contacting the server.
 */
package com.weltavo.psychictoolbox.views.oracle;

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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.weltavo.psychictoolbox.R;
import com.weltavo.psychictoolbox.models.DeckInfo;
import com.weltavo.psychictoolbox.models.InputFilterMinMax;
import com.weltavo.psychictoolbox.models.oracle.OracleMainViewModel;
import com.weltavo.psychictoolbox.services.ApiRequest;
import com.weltavo.psychictoolbox.views.ErrorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OracleMainActivity extends AppCompatActivity {
    /**
     * Passed to ApiRequest.getInstance so this screen gets its own request object.
     */
    private final static String API_REQUEST_KEY = "com.weltavo.psychictoolbox.views.oracle.OracleMainActivity";

    private ProgressDialog progressDialog;
    private ApiRequest apiRequest;
    private AlertDialog.Builder builder;
    private OracleMainViewModel oracleMainViewModel;

    /**
     * Given to getContent along with the request, and used again by the handler to read the reply
     * out of the message data.
     */
    private final static String MAX_CARDS_KEY = "OracleMainActivity.MAX_CARDS";
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views
     * directly. On success it stores the limit and then starts the deck request, leaving the
     * progress dialog up for that second step.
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
            oracleMainViewModel.MaxCards = maxCards;

            // Uses the reply text itself, so a reply of "10" shows the num_cards string followed
            // by " (1 to 10):".
            String enterNumberTxt = getResources().getString(R.string.num_cards) + " (1 to " + numCards + "):";
            textViewNumCards.setText(enterNumberTxt);

            // Replaces any earlier filters, bounding the typed count by 1 and the server's limit.
            editTextNumberOfCards.setFilters(new InputFilter[] { new InputFilterMinMax(1, maxCards) });

            downloadDecks();
        }
    };

    private final static String DECK_INFO_KEY = "OracleMainActivity.DECK_INFO";
    /**
     * Second step of the load chain, reached only after the card limit parsed.
     */
    private final Handler downloadDecksCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            // A missing reply falls back to "", which new JSONArray rejects with a JSONException,
            // so it ends on the error screen just like malformed data.
            String deckInfo = bundle.getString(DECK_INFO_KEY, "");

            try {
                DeckInfo[] decks = parseDeckData(deckInfo);
                oracleMainViewModel.Decks = decks;
                // A new deck list starts at its first entry; from then on the listener keeps this
                // index current.
                oracleMainViewModel.SelectedIndex = 0;

                // ArrayAdapter shows each DeckInfo by its toString.
                ArrayAdapter<DeckInfo> adapter = new ArrayAdapter<>(OracleMainActivity.this, android.R.layout.simple_spinner_item, decks);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerDecks.setAdapter(adapter);
                // Set after the adapter, so the spinner's selections update SelectedIndex.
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

    /**
     * Only records the chosen position, so a recreation can restore it through setSelection.
     */
    private final AdapterView.OnItemSelectedListener spinnerDecksOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            oracleMainViewModel.SelectedIndex = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private TextView textViewNumCards;
    private EditText editTextNumberOfCards;
    private Spinner spinnerDecks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oracle_main);

        builder = new AlertDialog.Builder(this);

        textViewNumCards = findViewById(R.id.textViewNumCards);
        editTextNumberOfCards = findViewById(R.id.editTextNumberOfCards);
        spinnerDecks = findViewById(R.id.spinnerDecks);

        apiRequest = ApiRequest.getInstance(API_REQUEST_KEY);
        oracleMainViewModel = new ViewModelProvider(this).get(OracleMainViewModel.class);

        // A fresh start contacts the server, as does a recreation before the decks arrived.
        // Otherwise MaxCards and Decks are already in the view model.
        if (savedInstanceState == null || oracleMainViewModel.Decks == null) {
            if (apiRequest.checkInternetConnection(this)) {
                getMaxCards();
            } else {
                showError("Network not available!");
            }

            // Sets the starting count of 1 whether or not the network check passed.
            editTextNumberOfCards.setText("1");
        } else {
            // Rebuilds the label and filter from the stored limit, matching what
            // getMaxCardsCallback set before the recreation.
            int MaxCards = oracleMainViewModel.MaxCards;
            String enterNumberTxt = getResources().getString(R.string.num_cards) + " (1 to " + MaxCards + "):";
            textViewNumCards.setText(enterNumberTxt);
            editTextNumberOfCards.setFilters(new InputFilter[] { new InputFilterMinMax(1, MaxCards) });

            ArrayAdapter<DeckInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, oracleMainViewModel.Decks);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDecks.setAdapter(adapter);
            spinnerDecks.setOnItemSelectedListener(spinnerDecksOnItemSelected);
            // Restores the deck the user had picked, as last written by the listener.
            spinnerDecks.setSelection(oracleMainViewModel.SelectedIndex);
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
        Intent intent = new Intent(OracleMainActivity.this, ErrorActivity.class);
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
        progressDialog = ProgressDialog.show(this, "", "Retrieving oracle deck data.");

        String apiMethod = "?f=oracle&a=max_cards";
        // The reply comes back to getMaxCardsCallback under MAX_CARDS_KEY.
        apiRequest.getContent(apiMethod, getMaxCardsCallback, MAX_CARDS_KEY);
    }

    private void downloadDecks() {
        String apiMethod = "?f=oracle&a=get_decks";
        apiRequest.getContent(apiMethod, downloadDecksCallback, DECK_INFO_KEY);
    }

    /**
     * Turns a JSON array of deck objects into DeckInfo in the same order. Every object needs all
     * five fields, and a missing key or a value of the wrong type throws JSONException. An empty
     * array "[]" gives a zero-length result and an empty spinner.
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
     * Checks the form and starts OracleDealCardsActivity. Only emptiness is checked here. The
     * count goes on as typed text under NUM_CARDS, and the deck goes under DECK by its ShortName.
     */
    public void dealCards(View view) {
        String numberOfCards = editTextNumberOfCards.getText().toString();

        if (numberOfCards.equals("")) {
            showAlert("Error", "You must specify the number of cards!");
            return;
        }

        DeckInfo selectedDeck = (DeckInfo) spinnerDecks.getSelectedItem();
        // No decks were loaded, as when the network was down.
        if (selectedDeck == null) {
            showAlert("Error", "You must select a deck!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("NUM_CARDS", numberOfCards);
        bundle.putString("DECK", selectedDeck.ShortName);

        Intent intent = new Intent(OracleMainActivity.this, OracleDealCardsActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Opens the deck browsing page in whatever app handles the link.
     */
    public void openBrowseDecksPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://cards.example/?p=oracle&a=browse"));

        startActivity(intent);
    }
}
